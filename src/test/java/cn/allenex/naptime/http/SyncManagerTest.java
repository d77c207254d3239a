/*
 * Drives SyncManager against a NapServer started on a free port for each test, then checks what
 * reached the server and what came back into the local database and record files. setUp resets
 * Net's singletons, points SettingManager at the new server and signs up a user whose id the local
 * records carry. tearDown stops that server. The helpers create local records with their raw and
 * analyzed files, trigger an upload and poll until the upload flags of every record read success,
 * and fetch the server's record list through HttpUtils. Most checks poll with await because the
 * sync calls return before their work is done.
 */
package cn.allenex.naptime.http;

import static cn.allenex.naptime.http.Net.await;
import static cn.allenex.naptime.http.Net.call;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Context;

import cn.allenex.naptime.Application;
import cn.allenex.naptime.file.FileUtil;
import cn.allenex.naptime.model.HistoryMusic;
import cn.allenex.naptime.model.Message;
import cn.allenex.naptime.model.Music;
import cn.allenex.naptime.model.Record;
import cn.allenex.naptime.model.RecordFile;
import cn.allenex.naptime.model.User;
import cn.allenex.naptime.persistence.MusicHistoryDao;
import cn.allenex.naptime.persistence.MusicLikeDao;
import cn.allenex.naptime.persistence.RecordDao;
import cn.allenex.naptime.persistence.UserDao;
import cn.allenex.naptime.server.NapServer;
import cn.allenex.naptime.setting.SettingManager;
import cn.allenex.naptime.utils.GsonUTCDateAdapter;
import cn.allenex.naptime.utils.SyncManager;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

/**
 * SyncManager against the server stand-in: records and their files up, deletes, the record
 * list back page by page with quality merged, likes and unread messages.
 */
@RunWith(RobolectricTestRunner.class)
public class SyncManagerTest {
    private NapServer mServer;
    private User mUser;
    private Context mContext;
    private RecordDao mRecordDao;

    @Before
    public void setUp() throws Exception {
        // Done first, so the host set below and the sign-up go through the singletons this test
        // then uses.
        Net.newSingletons();
        mServer = new NapServer();
        // Port 0 lets the system pick a free port, and whatever start returns becomes the app's
        // host.
        SettingManager.getInstance().setHost(mServer.start(0), "cn");
        mUser = Net.signUp("13800000010", null, "secret");
        mContext = Application.getInstance();
        mRecordDao = new RecordDao(mContext);
    }

    @After
    public void tearDown() {
        mServer.stop();
    }

    /**
     * A nap not yet uploaded: negative local id, its raw and analyzed files written.
     */
    private Record localRecord(long localId, int minutesAgo) throws IOException {
        Record record = new Record();
        record.setRecordID(localId);
        record.setUserID(mUser.getUserID());
        // Truncated to whole seconds (ms / 1000 * 1000) before subtracting, so start times
        // compared after a round trip through the server don't differ in milliseconds; 30 minutes
        // ago is 30 * 60000 = 1,800,000 ms earlier.
        record.setStartTime(new Date(System.currentTimeMillis() / 1000 * 1000 - minutesAgo * 60000L));
        record.setDuration(1200);
        record.setSleepDegree((short) 70);
        record.setQuality((short) 3);
        mRecordDao.create(record);
        // The names come from getRecordFileName, so the files are written after the record's
        // fields are set and before any upload; the first test checks the analyzed file's length
        // (8) and the raw file's text on the server.
        write(FileUtil.getRecordRawDir(), record.getRecordFileName() + FileUtil.getRecordRawExtention(), "RAW");
        write(FileUtil.getRecordAnalyzedDir(), record.getRecordFileName() + FileUtil.getRecordAnalyzedExtention(), "ANALYZED");
        return record;
    }

    private static void write(String dir, String name, String content) throws IOException {
        // The result of mkdirs is ignored; if the directory still isn't there, opening the stream
        // below throws.
        new File(dir).mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(dir, name))) {
            out.write(content.getBytes("UTF-8"));
        }
    }

    /**
     * Runs SyncManager.uploadRecords and waits until the records and both files of each are on the server.
     */
    private void upload(final Record... records) throws Exception {
        SyncManager.getInstance().uploadRecords();
        // Polls the stored rows rather than the passed objects, since the upload updates the rows
        // in the database.
        await(() -> filesUploaded(records));
        // Lets outstanding requests finish, so no upload work overlaps the test's next steps.
        Net.awaitAnswers();
    }

    private boolean filesUploaded(Record... records) {
        for (Record record : records) {
            // Looked up by record, not by id, because the upload replaces the negative local id.
            Record stored = mRecordDao.findByRecord(record);
            if (stored.getIsRawUploaded() != Record.SYN.succ || stored.getIsAnalyzedUploaded() != Record.SYN.succ) {
                return false;
            }
        }
        return true;
    }

    private List<Record> serverRecords() throws Exception {
        Net.Reply reply = call(c -> HttpUtils.getInstance().getRecordsList(0, Integer.MAX_VALUE, 100, c));
        // Dates go through GsonUTCDateAdapter so the parsed start times can be compared with the
        // local Date values.
        HttpList<Record> list = new GsonBuilder().registerTypeAdapter(Date.class, new GsonUTCDateAdapter()).create()
                .fromJson(reply.body, new TypeToken<HttpList<Record>>() {
                }.getType());
        return list.getList();
    }

    @Test
    public void uploadsANewRecordWithItsMusicAndFilesAndDeletesAFlaggedOne() throws Exception {
        final Record nap = localRecord(-1, 30);
        new MusicHistoryDao(mContext).create(new HistoryMusic(new Music(4, "Forest 1", "http://music/4.wav"), -1));
        final Record gone = localRecord(-2, 90);
        upload(nap, gone);

        // After the upload the local row carries the server's id, which the delete flag and the
        // later lookups use.
        final long goneId = mRecordDao.findByRecord(gone).getRecordID();
        Record flagged = mRecordDao.findByRecord(gone);
        flagged.setIsDelete(Record.Flag.delete);
        // Only the stored flag matters to deleteRecords; the row is gone locally once the delete
        // has gone through.
        mRecordDao.updateFlag(mUser.getUserID(), goneId, flagged.getFlag());
        SyncManager.getInstance().deleteRecords();
        await(() -> mRecordDao.findByRecordId(mUser.getUserID(), goneId) == null);

        List<Record> server = serverRecords();
        // Of the two uploaded records only the flagged one was deleted, so exactly one remains on
        // the server.
        assertEquals(1, server.size());
        final long napId = mRecordDao.findByRecord(nap).getRecordID();
        assertEquals(napId, server.get(0).getRecordID());
        assertEquals(nap.getStartTime(), server.get(0).getStartTime());
        assertEquals(4, server.get(0).getMusics().get(0).getMusicID());
        assertEquals(4, new MusicHistoryDao(mContext).findByRecordId(napId).get(0).getMusicID());

        RecordFile analyzed = new Gson().fromJson(call(c -> HttpUtils.getInstance().getRecordFileInfoAnalyzed(napId, c)).body, RecordFile.class);
        assertEquals("ANALYZED".length(), analyzed.getSize());
        // The raw file's URL is made from the analyzed one by swapping the word, which holds for
        // the URLs this server returns.
        assertEquals("RAW", call(c -> HttpUtils.getInstance().downloadFile(analyzed.getUrl().replace("analyzed", "raw"), c)).body);
    }

    @Test
    public void recordListComesBackPageByPageWithQualityMerged() throws Exception {
        Record[] records = new Record[25];
        for (int i = 0; i < records.length; i++) {
            // Record i started 60 * (i + 1) minutes ago, so the 25 records lie one hour apart,
            // from 1 h to 25 h back.
            records[i] = localRecord(-1 - i, 60 * (i + 1));
        }
        upload(records);

        // A new device holding two of them: the server's copy of one is newer (quality 5 set
        // elsewhere), the local copy of the other is (quality 1 set here).
        final long newerOnServer = mRecordDao.findByRecord(records[3]).getRecordID();
        final long newerHere = mRecordDao.findByRecord(records[20]).getRecordID();
        for (Record record : records) {
            if (record != records[3] && record != records[20]) {
                // Only the rows go; the raw files stay, while the loop below removes every
                // analyzed file.
                mRecordDao.deleteByRecordId(mUser.getUserID(), mRecordDao.findByRecord(record).getRecordID());
            }
        }
        for (File file : new File(FileUtil.getRecordAnalyzedDir()).listFiles()) {
            file.delete();
        }
        call(c -> HttpUtils.getInstance().updateRecordQuality(newerOnServer, 5, c));
        // This local change makes the device's copy the newer one; the server still holds quality
        // 3 from the upload.
        mRecordDao.updateQuality(mUser.getUserID(), newerHere, 1);

        SyncManager.getInstance().reqRecords(null);
        // 25 rows and 23 analyzed files: one file for each record new to this device, none for the
        // two rows kept.
        await(() -> mRecordDao.listByUserId(mUser.getUserID()).size() == 25
                && new File(FileUtil.getRecordAnalyzedDir()).list().length == 23);
        // The page's loop may still be short of this record when the last file lands.
        await(() -> mRecordDao.findByRecordId(mUser.getUserID(), newerOnServer).getQuality() == 5);
        await(() -> {
            for (Record record : serverRecords()) {
                // Returns on the first match; if the record isn't in the list yet, false keeps
                // await polling.
                if (record.getRecordID() == newerHere) return record.getQuality() == 1;
            }
            return false;
        });
        Record back = mRecordDao.findByRecordId(mUser.getUserID(), mRecordDao.findByRecord(records[24]).getRecordID());
        // A record brought down from the server counts as already uploaded.
        assertEquals(Record.SYN.succ, back.getIsAnalyzedUploaded());
        assertEquals(records[24].getStartTime(), back.getStartTime());
    }

    @Test
    public void uploadingWithNoUserStoredSendsNothing() throws Exception {
        Record nap = localRecord(-1, 30);
        // With the user row deleted, uploadRecords finds no user to send records for.
        new UserDao(mContext).delete();
        SyncManager.getInstance().uploadRecords();
        Net.awaitAnswers();
        // The id is still the local -1, which shows no upload replaced it.
        assertEquals(-1, mRecordDao.findByRecord(nap).getRecordID());
    }

    @Test
    public void likesFromTheServerReplaceTheLocalOnes() throws Exception {
        MusicLikeDao likes = new MusicLikeDao(mContext);
        likes.create(new Music(7, "Piano 1", "http://music/7.wav"));
        // The server ends with only music 5 liked: 2 is liked, then unliked.
        call(c -> HttpUtils.getInstance().musicLike(2, c));
        call(c -> HttpUtils.getInstance().musicLike(5, c));
        call(c -> HttpUtils.getInstance().musicUnlike(2, c));

        // Replaces rather than merges: the local like of 7 is gone afterwards.
        SyncManager.getInstance().updateLikes();
        await(() -> {
            List<Music> liked = likes.find();
            return liked.size() == 1 && liked.get(0).getMusicID() == 5;
        });
        // The title comes from the server's record of music 5, not from any local entry.
        assertEquals("Forest 2", likes.find().get(0).getTitle());
    }

    @Test
    public void unreadMessagesSetTheUnreadFlag() throws Exception {
        assertFalse(SettingManager.getInstance().isMessageUnread());
        // The newly signed-up user already has an unread message on this server, which
        // checkMessage turns into the flag.
        SyncManager.getInstance().checkMessage();
        await(() -> SettingManager.getInstance().isMessageUnread());
    }

    @Test
    public void messagesSortNewestFirstAndThoseOfTheSameTimeKeepTheirOrder() {
        Message older = new Message(), first = new Message(), second = new Message();
        older.setCreateTick(new Date(1000));
        first.setCreateTick(new Date(5000));
        second.setCreateTick(new Date(5000));
        List<Message> messages = new ArrayList<>(Arrays.asList(older, first, second));
        // Message sorts newest first; Collections.sort is stable, so first and second, equal at
        // 5000 ms, stay in their order.
        Collections.sort(messages);
        assertEquals(Arrays.asList(first, second, older), messages);
    }
}
