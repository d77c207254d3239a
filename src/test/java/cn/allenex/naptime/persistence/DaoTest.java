/*
 * Exercises UserDao, RecordDao, MusicLikeDao and MusicDownloadedDao against Robolectric's
 * application context, with each test creating its own DAOs. The user helper builds a user with
 * only an id and a name set; the record helper builds a record for user 9 with only an id and a
 * start time set. Negative record ids stand for rows not yet given a server id; updateRecordId
 * later swaps such an id for the server's.
 */
package cn.allenex.naptime.persistence;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.content.Context;

import cn.allenex.naptime.model.Music;
import cn.allenex.naptime.model.Record;
import cn.allenex.naptime.model.User;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Date;
import java.util.List;

/**
 * The DAOs on the DataBaseHelper tables, as the jobs use them.
 */
@RunWith(RobolectricTestRunner.class)
public class DaoTest {
    private final Context mContext = RuntimeEnvironment.getApplication();

    @Test
    public void userTableKeepsOnlyTheLastUserAndMergesNonEmptyValues() {
        UserDao dao = new UserDao(mContext);
        dao.create(user(1, "first"));
        // Creating a second user leaves user 2 as the only row, so lookups by id 1 come back
        // empty.
        dao.create(user(2, "second"));
        User update = new User();
        update.setHeight((short) 170);
        // The update object sets only the height; the stored name stays "second", which shows that
        // empty fields do not overwrite stored ones.
        dao.updateUser(update);

        User stored = dao.getUser();
        assertEquals(2, stored.getUserID());
        assertEquals("second", stored.getName());
        assertEquals(170, stored.getHeight());
        assertEquals(1, dao.getUserByUserId(2).size());
        assertEquals(0, dao.getUserByUserId(1).size());
    }

    @Test
    public void newestRecordSkipsDeletedOnesAndPendingOnesComeOldestFirst() {
        RecordDao dao = new RecordDao(mContext);
        dao.create(record(-2, 1000));
        dao.create(record(-1, 3000));
        dao.create(record(-1, 9000));
        dao.create(record(5, 2000));
        // Two rows share id −1. Marking id −1 as deleted for user 9 makes listDeleteByUserId
        // return one row, and the pending list keeps −2 ahead of the row that starts at 3000.
        dao.updateFlag(9, -1, Record.Flag.delete.ordinal());

        assertEquals(5, dao.findNewestRecord(9).getRecordID());
        assertEquals(1, dao.listDeleteByUserId(9).size());
        List<Record> pending = dao.listNeedUploadByUserId(9);
        assertEquals(2, pending.size());
        assertEquals(-2, pending.get(0).getRecordID());
        assertEquals(3000, pending.get(1).getStartTime().getTime());
        // A user with no rows gets null rather than an empty list.
        assertNull(dao.listByUserId(8));
    }

    @Test
    public void uploadedRecordTakesTheServerIdAndItsQuality() {
        RecordDao dao = new RecordDao(mContext);
        dao.create(record(-1, 1000));
        // After the server id 31 replaces −1, the quality update and every later lookup must use
        // 31.
        dao.updateRecordId(-1, 31);
        dao.updateQuality(9, 31, 2);

        assertNull(dao.findByRecordId(9, -1));
        assertEquals(2, dao.findByRecordId(9, 31).getQuality());
        dao.deleteByRecordId(9, 31);
        // Deleting the only row leaves user 9 with no newest record, which is reported as null.
        assertNull(dao.findNewestRecord(9));
    }

    @Test
    public void likedMusicLivesInItsOwnTable() {
        MusicLikeDao likes = new MusicLikeDao(mContext);
        likes.create(new Music(12, "rain", "http://host/rain.mp3"));
        // Liking the same song twice still stores a single row.
        likes.create(new Music(12, "rain", "http://host/rain.mp3"));

        assertEquals(1, likes.find().size());
        assertNotNull(likes.findById(12));
        // Liked songs are kept in their own table, so the downloaded-music DAO does not find id
        // 12.
        assertNull(new MusicDownloadedDao(mContext).findById(12));
        likes.clearLike();
        assertNull(likes.findById(12));
    }

    private static User user(long id, String name) {
        User user = new User();
        user.setUserID(id);
        user.setName(name);
        return user;
    }

    private static Record record(long recordId, long startTime) {
        Record record = new Record();
        record.setUserID(9);
        record.setRecordID(recordId);
        record.setStartTime(new Date(startTime));
        return record;
    }
}
