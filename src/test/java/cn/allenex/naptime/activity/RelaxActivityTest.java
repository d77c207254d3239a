/*
 * Runs whole nap sessions in RelaxActivity against a local NapServer and a simulated headband that
 * streams frames, with MediaPlayer reporting a 10 s length for every source. setUp clears the app
 * singletons, points the host at the server, registers and signs in a user over HttpUtils, binds
 * MusicService for the app, and waits for the USB connection. The tests then poll with idleUntil
 * on the analysed files on disk, the Record rows in RecordDao, alarm playback, the volume state
 * and the latest popup window. Helpers dispatch a swipe, count analysed windows, decode the length
 * field of a file header, read private fields by reflection, and turn okhttp callbacks into
 * blocking calls.
 */
package cn.allenex.naptime.activity;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import cn.allenex.naptime.Application;
import cn.allenex.naptime.Constants.ExtraKey;
import cn.allenex.naptime.R;
import cn.allenex.naptime.alarm.NapAlarmReceiver;
import cn.allenex.naptime.device.Headband;
import cn.allenex.naptime.device.HeadbandConnection;
import cn.allenex.naptime.file.FileUtil;
import cn.allenex.naptime.hardware.FileHelper;
import cn.allenex.naptime.hardware.MyUsbMsgListener;
import cn.allenex.naptime.http.HttpUtils;
import cn.allenex.naptime.http.ServerConfig;
import cn.allenex.naptime.model.Record;
import cn.allenex.naptime.model.User;
import cn.allenex.naptime.persistence.MusicHistoryDao;
import cn.allenex.naptime.persistence.RecordDao;
import cn.allenex.naptime.persistence.UserDao;
import cn.allenex.naptime.player.MediaManager;
import cn.allenex.naptime.player.MusicService;
import cn.allenex.naptime.player.VolumeManager;
import cn.allenex.naptime.server.NapServer;
import cn.allenex.naptime.setting.SettingManager;
import cn.allenex.naptime.utils.SyncManager;
import cn.allenex.naptime.view.AlarmView;
import cn.allenex.naptime.view.WearPopupView;

import com.allenex.hardware.hardware.HexDump;
import com.allenex.hardware.hardware.UsbConnManager;
import com.google.gson.GsonBuilder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import android.media.MediaPlayer;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import static cn.allenex.naptime.http.Net.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The nap session with the headband and the server stand-ins: collection, analysis, the two
 * files, the alarms, the wear guide and the record saved, uploaded and shown.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = HeadbandConnection.class)
public class RelaxActivityTest {
    private NapServer mServer;
    private Headband mHeadband;
    private UsbConnManager mUsbConnManager;
    /**
     * The signed-in user; its id is the key for the RecordDao lookups.
     */
    private User mUser;
    private Application mApp;

    @Before
    public void setUp() throws Exception {
        mApp = Application.getInstance();
        // Nulling mInstance on each listed singleton makes the next getInstance build a new one,
        // dropping the host, user, sync, connection and player state of a previous test.
        // SettingManager is among them, so this must run before setHost.
        for (Class<?> singleton : new Class<?>[]{SettingManager.class, ServerConfig.class, SyncManager.class,
                UsbConnManager.class, MediaManager.class}) {
            ReflectionHelpers.setStaticField(singleton, "mInstance", null);
        }
        mServer = new NapServer();
        SettingManager.getInstance().setHost(mServer.start(0), "cn");
        // Registration goes to the server just started, so it must follow setHost.
        mUser = signUp("13800000030", "secret");
        // The smart alarm is off by default; only the smart-alarm test switches it on.
        SettingManager.getInstance().setClockIntelligent(false);
        // every song, noise and alarm sound plays for 10 s
        ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
            @Override
            public ShadowMediaPlayer.MediaInfo get(DataSource dataSource) {
                return new ShadowMediaPlayer.MediaInfo(10000, 0);
            }
        });
        // Registering the service's binder for this intent makes bindService from the app return
        // this instance's onBind result.
        MusicService service = Robolectric.setupService(MusicService.class);
        shadowOf(mApp).setComponentNameAndServiceForBindServiceForIntent(new Intent(mApp, MusicService.class),
                new ComponentName(mApp, MusicService.class), service.onBind(null));

        mUsbConnManager = UsbConnManager.getInstance(mApp);
        mHeadband = new Headband("NP20190501ABCDEF0123456789ABCDEF");
        // The interval is 20 here; the smart-alarm test lowers it to 2.
        mHeadband.setFrameMillis(20);
        mHeadband.plugIn();
        mHeadband.grantPermission();
        mUsbConnManager.setIOListener(new MyUsbMsgListener());
        mUsbConnManager.enumDevice();
        idleUntil(() -> UsbConnManager.CONN_SUCC == mUsbConnManager.getConnectedState());
    }

    @After
    public void tearDown() {
        mUsbConnManager.setConnected(UsbConnManager.CONN_IDEL);
        mHeadband.unplug();
        mServer.stop();
    }

    @Test
    public void twoNapsInARowBecomeRecordsWithBothFilesSavedUploadedAndShownAtHome() throws Exception {
        // Home stays alive across both naps. Each pass pauses and stops it before RelaxActivity
        // starts, then restarts it with the intent RelaxActivity launched.
        ActivityController<HomeActivity> home = Robolectric.buildActivity(HomeActivity.class).setup();
        final RecordDao recordDao = new RecordDao(mApp);
        RelaxActivity activity = null;
        for (int nap = 1; nap <= 2; nap++) {
            // This is an effectively final copy of the loop counter, so the lambdas below can read
            // it.
            final int naps = nap;
            home.pause().stop();
            activity = Robolectric.buildActivity(RelaxActivity.class).setup().get();
            // Besides at least 20 analysed windows, the wait needs one analysed file per nap so
            // far, so the second pass waits for a new file, and more than 1.1 s of real time since
            // this activity started.
            final long start = System.currentTimeMillis();
            // analyzedCount first: the folder is made with the first analyzed file
            idleUntil(() -> analyzedCount() >= 20
                    && new File(FileUtil.getRecordAnalyzedDir()).list().length == naps
                    && System.currentTimeMillis() - start > 1100);

            // Swiping the stop control up ends the session.
            swipeUp(activity.findViewById(R.id.relax_stop));
            // Waits for naps rows of this user in which records.get(0) has a positive server id
            // and both its raw and analysed files marked uploaded.
            idleUntil(() -> {
                List<Record> records = recordDao.listByUserId(mUser.getUserID());
                return records != null && records.size() == naps && records.get(0).getRecordID() > 0
                        && records.get(0).getIsRawUploaded() == Record.SYN.succ
                        && records.get(0).getIsAnalyzedUploaded() == Record.SYN.succ;
            });
            // RelaxActivity must return to Home with RELAX_VALID set to true and must finish
            // itself.
            Intent next = shadowOf(activity).getNextStartedActivity();
            assertEquals(HomeActivity.class.getName(), next.getComponent().getClassName());
            assertTrue(next.getBooleanExtra(ExtraKey.RELAX_VALID, false));
            assertTrue(activity.isFinishing());
            // Home receives that intent as a new intent, then restarts and resumes; idling lets
            // its posted work run before the next nap.
            home.newIntent(next).restart().resume();
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertFalse(mHeadband.isCollecting());
        Record record = recordDao.findNewestRecord(mUser.getUserID());
        int windows = analyzedCount();
        // Sober, light and heavy durations together must equal the analysed window count, and the
        // score must lie in 1 to 100.
        assertTrue(record.getDuration() >= 1);
        // one analysed window is one second
        assertEquals(windows, record.getSoberDuration() + record.getSleepLightDuration() + record.getSleepHeavyDuration());
        assertTrue(record.getScore() > 0 && record.getScore() <= 100);
        assertEquals("NP20190501ABCDEF0123456789ABCDEF", record.getDeviceId());
        // the smart music played during the nap is kept with the record, under the server's id
        assertFalse(new MusicHistoryDao(mApp).findByRecordId(record.getRecordID()).isEmpty());

        String raw = FileUtil.readFile(FileUtil.getRecordRawDir() + "/" + record.getRecordFileName() + ".raw");
        String analyzed = FileUtil.readFile(FileUtil.getRecordAnalyzedDir() + "/" + record.getRecordFileName() + ".analyzed");
        // The file must open with the first 12 header bytes (24 hex characters) that FileHelper
        // builds, compared in uppercase.
        assertTrue(raw.startsWith(FileHelper.getRawHeader().substring(0, 24).toUpperCase()));
        // raw.length()/2 is the file size in bytes. Minus the 16 header bytes it must equal the
        // length field in the header.
        assertEquals(raw.length() / 2 - 16, dataLength(raw));
        // Each window adds 2*256 bytes of raw data; for example, 20 windows give 10240 data bytes,
        // a 10256-byte file and 20512 hex characters.
        assertEquals(windows * 2 * 256, raw.length() / 2 - 16);
        assertTrue(analyzed.startsWith(FileHelper.getAnalyzedHeader().substring(0, 24).toUpperCase()));
        // The analysed file holds 8 bytes per window, so 20 windows give a length field of 160.
        assertEquals(windows * 8, dataLength(analyzed));

        // Home's Data page shows the second nap
        assertEquals(1, ((ViewPager) home.get().findViewById(R.id.home_viewpager)).getCurrentItem());
        // The fragment in data_content keeps its record in the private mRecord field; its id must
        // match the newest record.
        Fragment shown = home.get().getSupportFragmentManager().findFragmentById(R.id.data_content);
        assertEquals(record.getRecordID(), ((Record) ReflectionHelpers.getField(shown, "mRecord")).getRecordID());
    }

    @Test
    public void theFixedAlarmWakesTheNapperAndSwipingItAwayOpensTheFeedbackForm() throws Exception {
        // With NEED_FEEDBACK set, ending the session is expected to open FeedbackActivity.
        Intent intent = new Intent(mApp, RelaxActivity.class).putExtra(ExtraKey.NEED_FEEDBACK, true);
        RelaxActivity activity = Robolectric.buildActivity(RelaxActivity.class, intent).setup().get();
        // Three analysed windows show the session is under way before the alarm fires.
        idleUntil(() -> analyzedCount() >= 3);

        // what AlarmManager wakes at the set time
        new NapAlarmReceiver().onReceive(mApp, new Intent());
        // The receiver is called directly with an empty intent. The alarm view must become visible
        // and the alarm player must start.
        AlarmView alarmView = activity.findViewById(R.id.relax_alarm);
        idleUntil(() -> alarmPlayer().isPlaying());
        assertEquals(View.VISIBLE, alarmView.getVisibility());

        swipeUp(alarmView);
        // One second of looper time lets the swipe's posted steps run. Then the wait is for the
        // next started activity, and the alarm must have stopped.
        shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
        idleUntil(() -> shadowOf(activity).peekNextStartedActivity() != null);
        assertFalse(alarmPlayer().isPlaying());
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(FeedbackActivity.class.getName(), next.getComponent().getClassName());
        // FeedbackActivity must receive the id of the newest saved record, and that id must
        // already be a positive server id.
        Record record = new RecordDao(mApp).findNewestRecord(mUser.getUserID());
        assertTrue(record.getRecordID() > 0);
        assertEquals(record.getRecordID(), next.getLongExtra(ExtraKey.RECORD_ID, -1));
    }

    @Test
    public void theSmartAlarmWakesWhenTheAnalysisFindsTheNapperAwakeAfterSleep() throws Exception {
        // With the smart alarm on and frames every 2 units instead of 20, the analysis reaches
        // sleep and then waking sooner.
        SettingManager.getInstance().setClockIntelligent(true);
        mHeadband.setFrameMillis(2);
        RelaxActivity activity = Robolectric.buildActivity(RelaxActivity.class).setup().get();
        // falling asleep fades the music out first (in one or both of its stages by now)
        idleUntil(() -> volumeState(activity) == VolumeManager.VolumeState.STAGE_ONE
                || volumeState(activity) == VolumeManager.VolumeState.STAGE_TWO);
        // While the music fades the alarm is still hidden. It must then appear, with the volume in
        // the ALARM state.
        assertEquals(View.GONE, activity.findViewById(R.id.relax_alarm).getVisibility());
        idleUntil(() -> activity.findViewById(R.id.relax_alarm).getVisibility() == View.VISIBLE);
        assertEquals(VolumeManager.VolumeState.ALARM, volumeState(activity));
    }

    @Test
    public void takingTheHeadbandOffShowsHowToWearIt() throws Exception {
        Robolectric.buildActivity(RelaxActivity.class).setup();
        // One analysed window shows that data is flowing; no popup exists before the headband is
        // taken off.
        idleUntil(() -> analyzedCount() >= 1);
        assertNull(latestPopup());

        // After takeOff, the activity must show a WearPopupView.
        mHeadband.takeOff();
        idleUntil(() -> latestPopup() != null);
        assertTrue(latestPopup() instanceof WearPopupView);
        assertTrue(latestPopup().isShowing());
    }

    /**
     * A finger on the view's (first) button, dragged up by the view's height.
     */
    private static void swipeUp(View view) {
        // For a ViewGroup with more than one child, child 1 is the target. Its left and top are
        // relative to the view, which is the frame dispatchTouchEvent uses.
        View target = view;
        if (view instanceof ViewGroup && ((ViewGroup) view).getChildCount() > 1) {
            target = ((ViewGroup) view).getChildAt(1);
        }
        float x = target.getLeft() + target.getWidth() / 2f;
        float y = target.getTop() + target.getHeight() / 2f;
        // Three events at 0, 10 and 20 ms: down at the target's centre, then a move and an up at
        // the same x, one view height higher.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, x, y - view.getHeight(), 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, x, y - view.getHeight(), 0));
    }

    /**
     * Windows in the newest session's analyzed file (the names are start times).
     */
    private static int analyzedCount() {
        // listFiles returns null before the directory exists, so that case counts as 0 windows,
        // just like an empty directory.
        File[] files = new File(FileUtil.getRecordAnalyzedDir()).listFiles();
        if (files == null || files.length == 0) {
            return 0;
        }
        // Sorting orders the files by path, so the last one is taken as the newest. Its name up to
        // the first '.' is the key passed to FileHelper, and the list size is the window count.
        Arrays.sort(files);
        String name = files[files.length - 1].getName();
        return FileHelper.getRecordAnalyzed(Application.getInstance(), name.substring(0, name.indexOf('.')))
                .getList().size();
    }

    /**
     * The header's length field (bytes 12-15, little endian) of a file read as hex.
     */
    private static long dataLength(String hex) {
        // The first 32 hex characters are the 16 header bytes.
        byte[] header = HexDump.hexStringToByteArray(hex.substring(0, 32));
        // The length is assembled little endian. The top byte is widened to long before the shift,
        // so a value of 0x80 or more stays positive; for example, bytes 00 28 00 00 give 0x2800,
        // which is 10240.
        return (header[12] & 0xFF) | (header[13] & 0xFF) << 8 | (header[14] & 0xFF) << 16 | (long) (header[15] & 0xFF) << 24;
    }

    private static VolumeManager.VolumeState volumeState(RelaxActivity activity) {
        // mVolumeManager may not exist yet, so the helper returns null and the callers'
        // comparisons simply fail until it does.
        VolumeManager volumeManager = ReflectionHelpers.getField(activity, "mVolumeManager");
        return volumeManager == null ? null : volumeManager.getVolumeState();
    }

    private MediaPlayer alarmPlayer() {
        // Reads the private mAlarmPlayer of the MediaManager singleton.
        return ReflectionHelpers.getField(MediaManager.getInstance(mApp), "mAlarmPlayer");
    }

    private PopupWindow latestPopup() {
        return shadowOf(mApp).getLatestPopupWindow();
    }

    /**
     * Registers and signs in as the sign-up screens do: the token first, then the profile.
     */
    private User signUp(String phone, String password) throws Exception {
        User user = new User();
        user.setPhone(phone);
        user.setPassword(password);
        // The registration body is not parsed; request only asserts that a successful body came
        // back.
        request(c -> HttpUtils.getInstance().userRegister(user, "cn", c));
        UserDao userDao = new UserDao(mApp);
        // The token response is parsed as a User and saved before the profile is requested. The
        // profile then gets the token copied in, is saved, and its id becomes the current user.
        User token = parseUser(request(c -> HttpUtils.getInstance().authToken(phone, password, c)));
        userDao.create(token);
        User self = parseUser(request(c -> HttpUtils.getInstance().getUserInfoSelf(c)));
        self.setToken(token.getToken());
        userDao.create(self);
        SettingManager.getInstance().setUser(self.getUserID());
        return self;
    }

    private static User parseUser(String json) {
        // Dates in the JSON are parsed with the yyyy-MM-dd format.
        return new GsonBuilder().setDateFormat("yyyy-MM-dd").create().fromJson(json, User.class);
    }

    /**
     * A one-method interface, so each HttpUtils call can be passed as a lambda that takes the
     * Callback.
     */
    private interface Request {
        void send(Callback callback);
    }

    /**
     * Turns the asynchronous call into a blocking one. The one-element array carries the body out
     * of the callback, and the latch is released on either failure or response. A failure or a
     * non-2xx reply leaves the body null and fails the assertNotNull; no answer within 10 s fails
     * the await.
     */
    private static String request(Request request) throws Exception {
        final String[] body = new String[1];
        final CountDownLatch latch = new CountDownLatch(1);
        request.send(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                latch.countDown();
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // string() reads the whole body; an unsuccessful reply stores null instead.
                body[0] = response.isSuccessful() ? response.body().string() : null;
                latch.countDown();
            }
        });
        assertTrue(latch.await(10, TimeUnit.SECONDS));
        assertNotNull(body[0]);
        return body[0];
    }
}
