/*
 * Runs the app's screens under Robolectric against a NapServer on a free local port, with the app
 * signed up as a fresh user before each test. Records are built by nap() through the same DAOs,
 * files and SyncManager upload the app uses, so the screens read what a real nap leaves. Helpers
 * find and click views by id or shown text, fake touch swipes and build each started screen from
 * its intent. Tests check both the screen and the server's view of the data through HttpUtils
 * calls, using await and idleUntil because answers arrive on other threads after the main looper
 * has run.
 */
package cn.allenex.naptime.jobs;

import static cn.allenex.naptime.http.Net.idleUntil;
import static cn.allenex.naptime.http.Net.await;
import static cn.allenex.naptime.http.Net.call;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.content.DialogInterface;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import cn.allenex.naptime.Application;
import cn.allenex.naptime.R;
import cn.allenex.naptime.Constants.Constants;
import cn.allenex.naptime.Constants.ExtraKey;
import cn.allenex.naptime.activity.AboutActivity;
import cn.allenex.naptime.activity.AccountActivity;
import cn.allenex.naptime.activity.DataActivity;
import cn.allenex.naptime.activity.FeedbackActivity;
import cn.allenex.naptime.activity.HistoryActivity;
import cn.allenex.naptime.activity.HistoryMusicActivity;
import cn.allenex.naptime.activity.HomeActivity;
import cn.allenex.naptime.activity.LikeActivity;
import cn.allenex.naptime.activity.MessageActivity;
import cn.allenex.naptime.activity.SongsActivity;
import cn.allenex.naptime.activity.StatisticsActivity;
import cn.allenex.naptime.activity.WebActivity;
import cn.allenex.naptime.device.Headband;
import cn.allenex.naptime.device.HeadbandConnection;
import cn.allenex.naptime.file.FileUtil;
import cn.allenex.naptime.hardware.MyUsbMsgListener;
import cn.allenex.naptime.http.CacheProxyServer;
import cn.allenex.naptime.http.HttpUtils;
import cn.allenex.naptime.http.Net;
import cn.allenex.naptime.model.HistoryMusic;
import cn.allenex.naptime.model.Music;
import cn.allenex.naptime.model.Record;
import cn.allenex.naptime.model.User;
import cn.allenex.naptime.persistence.MusicDownloadedDao;
import cn.allenex.naptime.persistence.MusicHistoryDao;
import cn.allenex.naptime.persistence.MusicLikeDao;
import cn.allenex.naptime.persistence.RecordDao;
import cn.allenex.naptime.persistence.UserDao;
import cn.allenex.naptime.player.MediaManager;
import cn.allenex.naptime.player.MusicProvider;
import cn.allenex.naptime.player.MusicService;
import cn.allenex.naptime.player.UrlHelper;
import cn.allenex.naptime.server.NapServer;
import cn.allenex.naptime.setting.SettingManager;
import cn.allenex.naptime.utils.SyncManager;
import cn.allenex.naptime.view.SleepView;

import com.allenex.hardware.hardware.UsbConnManager;
import com.instabug.library.Instabug;
import com.instabug.library.invocation.InstabugInvocationMode;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * The Data page, history, sync, Me page and nap feedback, each from the screen the
 * user starts it on, against the server stand-in; then the error paths and branches these jobs rest
 * on (a delete while the server is unreachable, no nap yet, no network).
 */
@RunWith(RobolectricTestRunner.class)
public class DataJobsTest {
    /**
     * Started fresh in setUp and stopped in tearDown; the long-nap test without sync also holds
     * its monitor to delay answers.
     */
    private NapServer mServer;
    /**
     * The address start(0) returns for this run's port; song URLs append "files/music/" to it
     * directly, so it ends with a slash.
     */
    private String mBase;
    /**
     * The user signed up in setUp; each nap is stored under its id.
     */
    private User mUser;
    private Context mContext;

    /**
     * Order matters: the singletons are cleared and the server started before the host is set and
     * the user signed up, since the sign-up goes to whatever host SettingManager holds.
     */
    @Before
    public void setUp() throws Exception {
        // Static singletons outlive a test under Robolectric, so they are dropped here; otherwise
        // one test's player queue, cache proxy or USB state would leak into the next.
        Net.newSingletons();
        for (Class<?> singleton : Arrays.asList(MediaManager.class, MusicProvider.class, CacheProxyServer.class, UsbConnManager.class)) {
            ReflectionHelpers.setStaticField(singleton, "mInstance", null);
        }
        mContext = Application.getInstance();
        mServer = new NapServer();
        mBase = mServer.start(0);
        SettingManager.getInstance().setHost(mBase, "cn");
        // The feedback test later expects this number masked as 138****0100.
        mUser = Net.signUp("13800000100", null, "secret");
        // The host's part: any audio plays, and MusicService binds as the system would bind it.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 0));
        // bindService to MusicService is answered with this instance's binder, so MediaManager and
        // the screens reach a real service object.
        MusicService service = Robolectric.setupService(MusicService.class);
        shadowOf(Application.getInstance()).setComponentNameAndServiceForBindService(
                new ComponentName(mContext, MusicService.class), service.onBind(null));
    }

    /**
     * Runs even when a test fails, so the port is released.
     */
    @After
    public void tearDown() {
        mServer.stop();
    }

    /**
     * The id picks the file served under files/music; the title is stored as given and shown by
     * the lists.
     */
    private Music song(int id, String title) {
        return new Music(id, title, mBase + "files/music/" + id + ".wav");
    }

    /**
     * A nap as RelaxActivity leaves it: files written window by window under its start time, the
     * songs played kept under its local (negative) id, then uploaded by SyncManager.
     */
    private Record nap(int minutesAgo, int score, Music... songs) throws Exception {
        // Uploads by default; the sync test passes upload=false for a nap still only on the phone.
        return nap(minutesAgo, score, true, songs);
    }

    /**
     * Builds the record from fields the screens and feedback form read back: 20 min duration, 5
     * min to start, sleep 70, relax 65, the given score, version 1.6.4 and device NP0001.
     */
    private Record nap(int minutesAgo, int score, boolean upload, Music... songs) throws Exception {
        // Rounded down to whole seconds, e.g. 1700000123456 becomes 1700000123000, then moved
        // back. The long literal matters: 40 days is 57600 minutes, and 57600 × 60000 = 3456000000
        // exceeds the int range.
        Date start = new Date(System.currentTimeMillis() / 1000 * 1000 - minutesAgo * 60000L);
        final Record record = new Record();
        // The local id is the negated start time, so two naps built in one test get different ids
        // as long as their minutesAgo differ.
        record.setRecordID(-start.getTime());
        record.setUserID(mUser.getUserID());
        record.setStartTime(start);
        record.setDuration(20 * 60);
        record.setSoberDuration(5 * 60);
        record.setSleepLightDuration(10 * 60);
        record.setSleepHeavyDuration(5 * 60);
        record.setSleepDegree((short) 70);
        record.setRelaxDegree((short) 65);
        record.setScore((short) score);
        record.setVersion("1.6.4");
        record.setDeviceId("NP0001");
        record.setMusics(Arrays.asList(songs));
        // The music field is derived from the list just set, so the two agree.
        record.setMusic(record.getMusicsFormat());
        // quality, volume (0 normal, 1 middle, 2 low), wake, sleep, relax, complexity, wear, spare
        for (int i = 0; i < 120; i++) {
            // Writes 120 windows. The second hex field steps 0, 1, 2 across windows 0–39, 40–79
            // and 80–119; the third is 1 only from window 100; the fourth counts the window index.
            FileUtil.writeAnalyzedFile(record.getRecordFileName(), String.format("64%02x%02x%02x3c100100", i / 40, i >= 100 ? 1 : 0, i));
        }
        FileUtil.writeRawFile(record.getRecordFileName(), "8000");
        // The history rows point at the local id; later reads go through findByRecord.
        new RecordDao(mContext).create(record);
        for (Music song : songs) {
            new MusicHistoryDao(mContext).create(new HistoryMusic(song, record.getRecordID()));
        }
        if (!upload) {
            return record;
        }
        // Passes no callback; the wait below polls the stored flags instead.
        SyncManager.getInstance().uploadRecord(record, null);
        await(() -> {
            Record stored = new RecordDao(mContext).findByRecord(record);
            return stored.getIsRawUploaded() == Record.SYN.succ && stored.getIsAnalyzedUploaded() == Record.SYN.succ;
        });
        // The flags can turn succ before every answer of the upload has run; waiting here keeps a
        // late answer from touching the next step.
        Net.awaitAnswers();
        // Reads the stored row back rather than returning the local object, so callers see the
        // upload flags and the id as the database now holds them.
        return new RecordDao(mContext).findByRecord(record);
    }

    /**
     * Casts directly, so an id that is not a TextView fails with ClassCastException rather than an
     * assertion.
     */
    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /**
     * The texts a view shows, its children's included.
     */
    private static String shown(View view) {
        // GONE and INVISIBLE both hide the whole subtree, so texts under a hidden layer never
        // count.
        if (view.getVisibility() != View.VISIBLE) {
            return "";
        }
        // Each text ends in "|", so a TextView showing "86" yields "86|"; contains checks stay
        // loose about order and neighbours.
        StringBuilder texts = new StringBuilder(view instanceof TextView ? ((TextView) view).getText() + "|" : "");
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts.append(shown(((ViewGroup) view).getChildAt(i)));
            }
        }
        return texts.toString();
    }

    /**
     * The screen started last, if any; the system's permission request HomeActivity makes is
     * passed over.
     */
    private static Intent started(Activity from) {
        Intent intent;
        // Intents without a component, such as the permission request, are skipped; returns null
        // when nothing else was started.
        do {
            intent = shadowOf(from).getNextStartedActivity();
        } while (intent != null && intent.getComponent() == null);
        return intent;
    }

    /**
     * That screen, built from the intent it was given.
     */
    private static <T extends Activity> T next(Activity from, Class<T> expected) {
        Intent intent = started(from);
        // Fails if the screen started last is not the expected one, even if the expected one was
        // started earlier.
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        // setup runs create, start, resume and visible; the extra idle lets posted work such as
        // list loads finish.
        T activity = Robolectric.buildActivity(expected, intent).setup().get();
        ShadowLooper.idleMainLooper();
        return activity;
    }

    /**
     * The index is the tab's position in the bottom menu; these tests use 1 for the Data page and
     * 2 for the Me page.
     */
    private static void page(HomeActivity home, int page) {
        ((ViewGroup) home.findViewById(R.id.home_menulayout)).getChildAt(page).performClick();
        ShadowLooper.idleMainLooper();
    }

    /**
     * Clicks the view showing the text (a view whose click the layout hands to the activity).
     */
    private static boolean clickText(View view, String text) {
        // Compares the text's string exactly; when performClick finds no listener it returns false
        // and the search goes on through later siblings.
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return view.performClick();
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (clickText(((ViewGroup) view).getChildAt(i), text)) return true;
            }
        }
        return false;
    }

    /**
     * A finger swiping the row to the left, past half the list's width; then the dialog that asks
     * is confirmed.
     */
    private static void swipeAway(RecyclerView list, int position) {
        // The row must already be laid out; a position off screen gives null here.
        View row = list.getLayoutManager().findViewByPosition(position);
        float y = row.getTop() + row.getHeight() / 2f;
        // Starts one pixel inside the right edge. Each of the ten moves goes a twelfth of the
        // width left, e.g. for 1200 px from 1199 to 199, so the finger travels 10/12 of the list.
        float x = list.getWidth() - 1;
        long down = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 10; i++) {
            x -= list.getWidth() / 12f;
            // Moves are 20 ms apart and the up comes at 220 ms, a steady drag rather than a fling.
            list.dispatchTouchEvent(MotionEvent.obtain(down, down + 20 * i, MotionEvent.ACTION_MOVE, x, y, 0));
        }
        list.dispatchTouchEvent(MotionEvent.obtain(down, down + 220, MotionEvent.ACTION_UP, x, y, 0));
        // One second of looper time lets the row's slide-out animation end and the confirm dialog
        // appear before it is looked up.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    /**
     * Fetches the user's record list and checks the raw JSON body for a fragment. Callers end ids
     * with a comma so "\"id\":12," cannot match inside "\"id\":123,".
     */
    private boolean onServer(String json) throws Exception {
        return call(c -> HttpUtils.getInstance().getRecordsList(0, Integer.MAX_VALUE, 20, c)).body.contains(json);
    }

    @Test
    public void dataPageShowsTheNewestNapWithFeedbackStatisticsAndItsMusic() throws Exception {
        // The id returned is the one stored after upload, which the statistics URL and feedback
        // lookups use.
        final long id = nap(30, 86, song(4, "Forest 1")).getRecordID();
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        page(home, 1);

        View data = home.findViewById(R.id.data_content);
        // The score 86 may sit among other texts inside data_score, so the shown texts are
        // searched.
        assertTrue(shown(data.findViewById(R.id.data_score)).contains("86"));
        // These three come from the nap's sleep degree 70, its 20 minute duration and its 5
        // minutes to start.
        assertEquals("70", text(data, R.id.data_sleep_quality));
        assertEquals("20", text(data, R.id.data_relax_duration));
        assertEquals("5", text(data, R.id.data_tostart_duration));
        // Only membership is checked, since the tip can be any entry of that array.
        assertTrue(Arrays.asList(home.getResources().getStringArray(R.array.tip_score_100)).contains(text(data, R.id.data_tip_title)));
        // the chart marks where the nap's sleep deepened: low volume after middle
        assertTrue(shown(data.findViewById(R.id.data_sleepchart)).contains(home.getString(R.string.data_sleep_more)));

        data.findViewById(R.id.feedback_happy).performClick();
        // The quality is stored locally at once; the server copy follows asynchronously, hence the
        // await.
        assertEquals(5, new RecordDao(mContext).findByRecordId(mUser.getUserID(), id).getQuality());
        await(() -> onServer("\"user_quality\":5"));

        data.findViewById(R.id.data_instabug).performClick();
        // Read by reflection from a static field on Instabug, which records the last invocation
        // mode.
        assertEquals(InstabugInvocationMode.NEW_FEEDBACK, ReflectionHelpers.getStaticField(Instabug.class, "sLastInvocation"));

        data.findViewById(R.id.data_relax_layout).performClick();
        StatisticsActivity statistics = next(home, StatisticsActivity.class);
        ViewPager pager = statistics.findViewById(R.id.statistics_viewpager);
        // Tapping the relax block opens the statistics pager on its second tab.
        assertEquals(1, pager.getCurrentItem());
        View tab = ((FragmentPagerAdapter) pager.getAdapter()).getItem(1).getView();
        final String url = shadowOf((WebView) tab.findViewById(R.id.web_view)).getLastLoadedUrl();
        assertTrue(url, url.contains("statistics/" + id + "/relax_index"));
        // The page the tab loads is fetched directly, since the WebView only records the URL; it
        // must contain the relax degree 65 set in nap().
        assertTrue(call(c -> HttpUtils.getInstance().downloadFile(url, c)).body.contains(">65<"));

        assertEquals("Forest 1", text(data, R.id.data_music_name));
        data.findViewById(R.id.data_historymusic).performClick();
        HistoryMusicActivity music = next(home, HistoryMusicActivity.class);
        View row = ((ListView) music.findViewById(R.id.historymusic_listview)).getChildAt(0);
        assertEquals("Forest 1", text(row, R.id.historymusic_name));
        row.performClick();
        ShadowLooper.idleMainLooper();
        // Tapping the history row queues and plays that song through the bound MusicService.
        assertEquals(4, MusicProvider.getInstance().getCurMusic().getMusicID());
        assertTrue(((MediaPlayer) ReflectionHelpers.getField(MediaManager.getInstance(mContext), "mMusicPlayer")).isPlaying());

        row.findViewById(R.id.historymusic_like).performClick();
        assertNotNull(new MusicLikeDao(mContext).findById(4));
        // Liking writes the local row first; the server list catches up later.
        await(() -> call(c -> HttpUtils.getInstance().getMusicLike(c)).body.contains("\"id\":4"));

        row.findViewById(R.id.historymusic_download).performClick();
        // on mobile data (Robolectric's network) the download is asked for once
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The download runs off the main thread; the row appears once the file is saved.
        idleUntil(() -> new MusicDownloadedDao(mContext).find().size() == 1);
        // A fresh Music with the same id and URL; the title does not take part in this check.
        assertTrue(FileUtil.isDownloaded(song(4, "")));

        // opened again, the song liked before is unliked by a tap
        data.findViewById(R.id.data_historymusic).performClick();
        // The list is rebuilt from the database, so its like button now reflects the earlier like.
        music = next(home, HistoryMusicActivity.class);
        ((ListView) music.findViewById(R.id.historymusic_listview)).getChildAt(0).findViewById(R.id.historymusic_like).performClick();
        assertNull(new MusicLikeDao(mContext).findById(4));
        await(() -> !call(c -> HttpUtils.getInstance().getMusicLike(c)).body.contains("\"id\":4"));
    }

    @Test
    public void historyGroupsNapsByMonthOpensOneAndDeletesASwipedOne() throws Exception {
        // 40 days back is more than any month's length, so the two naps always fall in different
        // months.
        final Record older = nap(40 * 24 * 60, 55);
        Record newer = nap(30, 86);
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        page(home, 1);
        shadowOf(home).clickMenuItem(R.id.menu_history);
        HistoryActivity history = next(home, HistoryActivity.class);
        final RecyclerView list = history.findViewById(R.id.history_recyclerview);
        // Two month headers and two naps: positions 0 and 2 are headers, 1 and 3 naps.
        assertEquals(4, list.getAdapter().getItemCount());
        assertEquals(newer.getStartTimeFormat("yyyy-M"), text(list.getChildAt(0), R.id.group_month));
        assertEquals(older.getStartTimeFormat("yyyy-M"), text(list.getChildAt(2), R.id.group_month));
        assertEquals("55" + home.getString(R.string.score), text(list.getChildAt(3), R.id.history_score));

        // Position 1 is the newer nap, which opens its Data screen.
        list.getChildAt(1).performClick();
        DataActivity data = next(history, DataActivity.class);
        assertTrue(shown(data.findViewById(R.id.data_score)).contains("86"));

        // Swipes the older nap at position 3; its month header has no other nap, so the count
        // drops to 2.
        swipeAway(list, 3);
        // the row and its month go once the server has answered
        idleUntil(() -> list.getAdapter().getItemCount() == 2);
        assertNull(new RecordDao(mContext).findByRecordId(mUser.getUserID(), older.getRecordID()));
        // The trailing comma keeps a longer id from matching.
        assertFalse(onServer("\"id\":" + older.getRecordID() + ","));
    }

    @Test
    public void dataPageStartSyncsRecordsDeletesLikesUserAndMessages() throws Exception {
        // Another phone uploaded a nap, renamed the user and liked a song; this one holds a nap
        // not yet uploaded and one deleted while offline.
        Record elsewhere = nap(10, 77);
        // With the local row and its analyzed file removed, this nap exists only on the server, as
        // if uploaded from another phone.
        new RecordDao(mContext).deleteByRecordId(mUser.getUserID(), elsewhere.getRecordID());
        new File(FileUtil.getRecordAnalyzedDir(), elsewhere.getRecordFileName() + FileUtil.getRecordAnalyzedExtention()).delete();
        User renamed = new UserDao(mContext).getUser();
        renamed.setName("Bea");
        new UserDao(mContext).updateUser(renamed);
        // The server now holds the name Bea; the local copy is set back to Ann so the sync must
        // bring Bea down.
        assertTrue(call(c -> HttpUtils.getInstance().updateUserInfo(c)).ok());
        renamed.setName("Ann");
        new UserDao(mContext).updateUser(renamed);
        // Like 2 exists only on the server and like 7 only locally; after sync exactly one like
        // remains and it is 2.
        call(c -> HttpUtils.getInstance().musicLike(2, c));
        new MusicLikeDao(mContext).create(song(7, "Piano 1"));
        // Uploaded, then flagged deleted locally, as a delete made offline; the sync must delete
        // it on the server and then locally.
        Record deleted = nap(300, 40);
        deleted.setIsDelete(Record.Flag.delete);
        new RecordDao(mContext).updateFlag(mUser.getUserID(), deleted.getRecordID(), deleted.getFlag());
        // Never uploaded, so its local id is still the negative one until the sync uploads it.
        final Record local = nap(120, 60, false);

        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        final View data = home.findViewById(R.id.data_content);
        // the newest nap, downloaded, is shown once the list is in
        idleUntil(() -> shown(data.findViewById(R.id.data_score)).contains("77"));
        // The sync downloaded the analyzed file removed above.
        assertTrue(new File(FileUtil.getRecordAnalyzedDir(), elsewhere.getRecordFileName() + FileUtil.getRecordAnalyzedExtention()).exists());
        idleUntil(() -> new RecordDao(mContext).findByRecord(local).getIsAnalyzedUploaded() == Record.SYN.succ
                && new RecordDao(mContext).findByRecord(local).getIsRawUploaded() == Record.SYN.succ);
        // Read back after upload, so the server's file info can be looked up under the id the
        // database holds now.
        final long uploaded = new RecordDao(mContext).findByRecord(local).getRecordID();
        assertTrue(call(c -> HttpUtils.getInstance().getRecordFileInfoAnalyzed(uploaded, c)).ok());
        // The row goes only after the server confirms the delete, so its absence here means the
        // server was reached.
        idleUntil(() -> new RecordDao(mContext).findByRecord(deleted) == null);
        assertFalse(onServer("\"id\":" + deleted.getRecordID() + ","));
        idleUntil(() -> new MusicLikeDao(mContext).find().size() == 1 && new MusicLikeDao(mContext).findById(2) != null);
        idleUntil(() -> "Bea".equals(new UserDao(mContext).getUser().getName()));
        idleUntil(() -> SettingManager.getInstance().isMessageUnread());
    }

    @Test
    public void mePageShowsTheUserAndOpensMessagesSongsLikesAboutAndHelp() throws Exception {
        // listed newest first: Ocean 1, then Forest 1
        Music downloaded = song(1, "Ocean 1");
        // Empty files under the names UrlHelper derives from the URLs are enough for the Me page
        // and the songs list to treat these songs as downloaded.
        new File(FileUtil.getMusicDir()).mkdirs();
        for (Music song : Arrays.asList(song(4, "Forest 1"), downloaded)) {
            new MusicDownloadedDao(mContext).create(song);
            new FileOutputStream(new File(FileUtil.getMusicDir(), UrlHelper.getFileName(song.getPath()))).close();
        }
        // This like starts only on the server; the Me page count below needs the Data page sync to
        // have pulled it.
        call(c -> HttpUtils.getInstance().musicLike(2, c));
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // the song liked on the server is synced by the Data page
        idleUntil(() -> new MusicLikeDao(mContext).findById(2) != null);
        page(home, 2);
        View me = home.findViewById(R.id.me_userinfo).getRootView();
        assertEquals("Ann", text(me, R.id.me_username));
        // Two downloaded songs and one synced like.
        assertEquals("2", text(me, R.id.me_download_num));
        assertEquals("1", text(me, R.id.me_like_num));
        // a phone not yet verified: the card leads to the account screen
        assertEquals(home.getString(R.string.set_tip_not_verified), text(me, R.id.me_bind_name));
        me.findViewById(R.id.me_bind).performClick();
        // Only the started intent is checked; the account screen is not built.
        assertEquals(AccountActivity.class.getName(), started(home).getComponent().getClassName());

        me.findViewById(R.id.me_msg).performClick();
        MessageActivity messages = next(home, MessageActivity.class);
        final RecyclerView list = messages.findViewById(R.id.msg_recyclerview);
        // The messages come from the server, so the list is waited for.
        idleUntil(() -> list.getChildCount() == 3);
        assertEquals("Firmware 2.1.0", text(list.getChildAt(0), R.id.msg_title));
        list.getChildAt(0).performClick();
        WebActivity message = next(messages, WebActivity.class);
        assertEquals("Firmware 2.1.0", text(message.getWindow().getDecorView(), R.id.web_title));
        final String url = shadowOf((WebView) message.findViewById(R.id.web_view)).getLastLoadedUrl();
        assertTrue(call(c -> HttpUtils.getInstance().downloadFile(url, c)).body.contains("Connect your headband"));

        me.findViewById(R.id.me_download).performClick();
        SongsActivity songs = next(home, SongsActivity.class);
        RecyclerView songList = songs.findViewById(R.id.songs_recyclerview);
        songList.getChildAt(0).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(1, MusicProvider.getInstance().getCurMusic().getMusicID());
        // Row 0 is Ocean 1 (id 1); after the swipe its row and its file are gone, leaving Forest
        // 1.
        swipeAway(songList, 0);
        assertEquals(1, new MusicDownloadedDao(mContext).find().size());
        assertFalse(FileUtil.isDownloaded(downloaded));
        // the row left plays its own song
        songList.getLayoutManager().findViewByPosition(0).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(4, MusicProvider.getInstance().getCurMusic().getMusicID());

        me.findViewById(R.id.me_like).performClick();
        LikeActivity likes = next(home, LikeActivity.class);
        RecyclerView likeList = likes.findViewById(R.id.songs_recyclerview);
        // The title comes from the server's answer, since the like was created only there.
        assertEquals("Ocean 2", text(likeList.getChildAt(0), R.id.downloaded_name));
        likeList.getChildAt(0).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(2, MusicProvider.getInstance().getCurMusic().getMusicID());
        swipeAway(likeList, 0);
        // The like is removed locally at once; the await below then waits for the server list to
        // drop it.
        assertTrue(new MusicLikeDao(mContext).find().isEmpty());
        await(() -> !call(c -> HttpUtils.getInstance().getMusicLike(c)).body.contains("\"id\":2"));

        me.findViewById(R.id.me_about).performClick();
        AboutActivity about = next(home, AboutActivity.class);
        assertEquals(home.getString(R.string.app_name) + " 1.6.4", text(about.getWindow().getDecorView(), R.id.about_version));
        // The about link is a text with no id, so it is clicked by its shown string.
        assertTrue(clickText(about.getWindow().getDecorView(), home.getString(R.string.about_allenex)));
        assertEquals(Constants.ABOUT_ENTER, shadowOf((WebView) next(about, WebActivity.class).findViewById(R.id.web_view)).getLastLoadedUrl());

        me.findViewById(R.id.me_help).performClick();
        WebActivity help = next(home, WebActivity.class);
        assertEquals(home.getString(R.string.set_help), text(help.getWindow().getDecorView(), R.id.web_title));
        // The help page for the cn region is the one opened.
        assertEquals("https://help-cn.example/", shadowOf((WebView) help.findViewById(R.id.web_view)).getLastLoadedUrl());
    }

    @Test
    public void feedbackFormIsFilledFromTheNapOnceItsPageHasLoaded() throws Exception {
        Record record = nap(30, 86);
        // as RelaxActivity starts it at the end of a nap it was asked feedback for
        Intent intent = new Intent(mContext, FeedbackActivity.class)
                .putExtra(ExtraKey.EXTRA_URL, Constants.FEEDBACK_URL)
                .putExtra(ExtraKey.RECORD_ID, record.getRecordID());
        // Built directly from the intent, without RelaxActivity.
        FeedbackActivity feedback = Robolectric.buildActivity(FeedbackActivity.class, intent).setup().get();
        WebView web = feedback.findViewById(R.id.web_view);
        assertEquals(Constants.FEEDBACK_URL, shadowOf(web).getLastLoadedUrl());

        // Robolectric's WebView loads nothing, so page-finished is called by hand; that is when
        // the form is filled.
        shadowOf(web).getWebViewClient().onPageFinished(web, Constants.FEEDBACK_URL);
        // Wake time is start plus the nap's 1200 s duration, i.e. 20 minutes.
        Date awake = new Date(record.getStartTime().getTime() + 20 * 60000);
        // The form gets name, masked phone, version, device, start date and time, wake time, then
        // score 86, sleep 70 and relax 65 from nap().
        assertTrue(shadowOf(web).getLastEvaluatedJavascript().contains("[\"Ann\", \"138****0100\", \"1.6.4\", \"NP0001\", \""
                + record.getStartTimeFormat("yyyy-MM-dd HH:mm") + "\", \"" + record.getStartTimeFormat("HH:mm") + "\", \""
                + new SimpleDateFormat("HH:mm").format(awake) + "\", \"86\", \"70\", \"65\"]"));

        // The link back to the nap's data opens DataActivity for the same record.
        assertTrue(clickText(feedback.getWindow().getDecorView(), feedback.getString(R.string.layout_feedback_data)));
        DataActivity data = next(feedback, DataActivity.class);
        assertTrue(shown(data.findViewById(R.id.data_score)).contains("86"));
    }

    // Error paths and branches of these jobs

    @Test
    public void historyDeleteWithTheServerUnreachableIsFlaggedAndSentByTheNextDataPageStart() throws Exception {
        final Record record = nap(30, 86);
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        page(home, 1);
        shadowOf(home).clickMenuItem(R.id.menu_history);
        HistoryActivity history = next(home, HistoryActivity.class);
        // Home's profile answer sets the server from the profile: wait for it before moving away.
        Net.awaitAnswers();
        // Binding port 0 picks a free port, and closing it leaves nothing listening there, so
        // requests to that host fail with a refused connection.
        ServerSocket closed = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        closed.close();
        SettingManager.getInstance().setHost("http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":" + closed.getLocalPort() + "/", "cn");

        final RecyclerView list = history.findViewById(R.id.history_recyclerview);
        // Position 0 is the month header, 1 the only nap.
        swipeAway(list, 1);
        // the last one gone: back to the Data page
        idleUntil(() -> {
            Intent last = shadowOf(history).peekNextStartedActivity();
            return last != null && last.getComponent() != null;
        });
        // When the last nap goes, history starts the Data page with RELAX_VALID set.
        assertTrue(started(history).getBooleanExtra(ExtraKey.RELAX_VALID, false));
        assertEquals(0, list.getAdapter().getItemCount());
        // The local row stays, carrying the delete flag, because the server was not reached.
        assertEquals(Record.Flag.delete, new RecordDao(mContext).findByRecord(record).getIsDelete());

        SettingManager.getInstance().setHost(mBase, "cn");
        // Before the next sync, the server still holds the nap.
        assertTrue(onServer("\"id\":" + record.getRecordID() + ","));
        // A new Home start runs the Data page sync, which sends the flagged delete and then drops
        // the local row.
        Robolectric.buildActivity(HomeActivity.class).setup();
        idleUntil(() -> new RecordDao(mContext).findByRecord(record) == null);
        assertFalse(onServer("\"id\":" + record.getRecordID() + ","));
    }

    @Test
    public void aLongNapIsDrawnWithinTheChart() throws Exception {
        // Uploaded with 120 windows; the 530 added below stay only in the local file, which the
        // chart reads.
        Record record = nap(30, 86);
        // 650 samples in all: more than the chart shows, and not a multiple of that
        for (int i = 120; i < 650; i++) {
            FileUtil.writeAnalyzedFile(record.getRecordFileName(), "640201503c100100");
        }
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        page(home, 1);
        SleepView chart = home.findViewById(R.id.data_content).findViewById(R.id.data_sleepchart);
        List<?> points = ReflectionHelpers.getField(chart, "mValues");
        // The message reports the size if the chart exceeds its maximum.
        assertTrue(points.size() + " points", points.size() <= chart.getMaxPointCount());
    }

    @Test
    public void homeClosedBeforeTheSyncedNapIsShownGoesQuietly() throws Exception {
        // a nap taken on another phone, synced by the Data page
        final Record elsewhere = nap(10, 77);
        // Left only on the server, so the Data page sync has to download and then show it.
        new RecordDao(mContext).deleteByRecordId(mUser.getUserID(), elsewhere.getRecordID());
        final List<Throwable> crashes = new CopyOnWriteArrayList<>();
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        // Exceptions thrown on any thread without a handler land in this list instead of stopping
        // the run.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
        try {
            ActivityController<HomeActivity> home;
            // a slow network: the server answers once Home is up
            synchronized (mServer) {
                home = Robolectric.buildActivity(HomeActivity.class).setup();
            }
            // The sync has stored the nap; the delayed display is still pending.
            await(() -> new RecordDao(mContext).findByRecord(elsewhere) != null);
            // closed within the second the Data page waits before showing it
            home.pause().stop().destroy();
            // Longer than the one second the Data page waits, so its delayed work runs on a
            // destroyed Home.
            Thread.sleep(1500);
            Net.awaitAnswers();
            assertEquals(Collections.emptyList(), crashes);
        } finally {
            // Restored even on failure, so later tests report their own crashes.
            Thread.setDefaultUncaughtExceptionHandler(handler);
        }
    }

    /**
     * The Me page waits for the headband's name; Home is closed before it comes.
     */
    @Test
    @Config(shadows = HeadbandConnection.class)
    public void headbandNamedAfterTheMePageClosedIsStillRead() throws Exception {
        // The Me page is opened before the headband is plugged in, so it is the page waiting for
        // the name.
        ActivityController<HomeActivity> home = Robolectric.buildActivity(HomeActivity.class).setup();
        page(home.get(), 2);
        Headband headband = new Headband("NP20190501ABCDEF0123456789ABCDEF");
        // 20 ms frames keep the exchange with the headband short.
        headband.setFrameMillis(20);
        try {
            headband.plugIn();
            home.pause().stop().destroy();
            // Permission arrives only after Home is gone; the device id must still be read and
            // stored.
            headband.grantPermission();
            idleUntil(() -> "NP20190501ABCDEF0123456789ABCDEF".equals(String.valueOf(SettingManager.getInstance().getDeviceId())));
            final BlockingQueue<String> clicks = new LinkedBlockingQueue<>();
            // A new listener on the same manager: the headband's button must still reach the app
            // after Home closed.
            UsbConnManager.getInstance(mContext).setIOListener(new MyUsbMsgListener() {
                @Override
                protected void onPlayClick() {
                    clicks.add("click");
                }
            });
            headband.pressButton(Headband.BUTTON_CLICK);
            // poll returns null after 5 s without a click, which fails the assertion.
            assertEquals("click", clicks.poll(5, TimeUnit.SECONDS));
        } finally {
            // Resets the manager's connection state so the next test does not find it connected.
            UsbConnManager.getInstance(mContext).setConnected(UsbConnManager.CONN_IDEL);
            headband.unplug();
        }
    }

    @Test
    public void withoutANapTheDataPageShowsTheDemoWithNoStatisticsOrMusic() throws Exception {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        page(home, 1);
        assertEquals(View.VISIBLE, home.findViewById(R.id.data_demo).getVisibility());
        View data = home.findViewById(R.id.data_content);
        // With no nap the demo shows a score of 93 and the default feedback text.
        assertTrue(shown(data.findViewById(R.id.data_score)).contains("93"));
        assertEquals(home.getString(R.string.feedback_happy), text(data, R.id.feedback_text));
        assertEquals(View.GONE, data.findViewById(R.id.data_music_in).getVisibility());
        data.findViewById(R.id.data_sleep_layout).performClick();
        // With no nap, tapping the sleep block opens nothing.
        assertNull(started(home));
    }

    @Test
    public void aLikedSongDoesNotPlayOffline() throws Exception {
        new MusicLikeDao(mContext).create(song(2, "Ocean 2"));
        LikeActivity likes = Robolectric.buildActivity(LikeActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        // Network is removed after the list loaded, so only the tap sees it offline.
        shadowOf((ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        ((RecyclerView) likes.findViewById(R.id.songs_recyclerview)).getChildAt(0).performClick();
        assertEquals(likes.getString(R.string.toast_network_not_used), ShadowToast.getTextOfLatestToast());
        // No song was queued, so the player has no current music.
        assertNull(MusicProvider.getInstance().getCurMusic());
    }
}
