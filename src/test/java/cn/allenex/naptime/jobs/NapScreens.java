/*
 * Gives each job test a fresh app state and the user's hand on its screens. setUp clears the
 * listed singletons, starts a NapServer and points SettingManager's host at it, signs a user up,
 * makes every sound report a length of 2 s, and binds MusicService the way the system would.
 * tearDown undoes the two things a test can leave running: the plugged-in headband and the server.
 * The static helpers move from screen to screen (home, nap, next), find and tap views (tap, text),
 * drag a VolumeBar (drag) and read MediaManager's players by reflection (player). They rely on
 * setUp having run, because they use mApp and the bound service.
 */
package cn.allenex.naptime.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.allenex.naptime.Application;
import cn.allenex.naptime.activity.HomeActivity;
import cn.allenex.naptime.device.Headband;
import cn.allenex.naptime.fragment.NapFragment;
import cn.allenex.naptime.http.CacheProxyServer;
import cn.allenex.naptime.http.Net;
import cn.allenex.naptime.player.AlarmProvider;
import cn.allenex.naptime.player.MediaManager;
import cn.allenex.naptime.player.MusicProvider;
import cn.allenex.naptime.player.MusicService;
import cn.allenex.naptime.player.NoiseProvider;
import cn.allenex.naptime.server.NapServer;
import cn.allenex.naptime.setting.SettingManager;

import com.allenex.hardware.hardware.UsbConnManager;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;


/**
 * What the Nap page's job tests share: a signed-in user on the server stand-in, MusicService bound
 * as the system binds it, Home built from the manifest, and the user's hand on the screens.
 */
abstract class NapScreens {
    /**
     * The serial the test headband reports; NapJobsTest expects it to be saved as the device id
     * after a connection.
     */
    static final String HEADBAND = "NP20190501ABCDEF0123456789ABCDEF";
    NapServer mServer;
    Application mApp;
    /**
     * Set only by tests that plug in a headband; tearDown uses a non-null value to know a device
     * must be unplugged.
     */
    Headband mHeadband;

    @Before
    public void setUp() throws Exception {
        // Clearing each static mInstance makes getInstance build a new object, so connection
        // state, players and providers from an earlier test cannot leak into this one.
        Net.newSingletons();
        for (Class<?> singleton : new Class<?>[]{UsbConnManager.class, MediaManager.class, MusicProvider.class,
                NoiseProvider.class, AlarmProvider.class, CacheProxyServer.class}) {
            ReflectionHelpers.setStaticField(singleton, "mInstance", null);
        }
        mApp = Application.getInstance();
        mServer = new NapServer();
        // Whatever start(0) returns becomes SettingManager's host, so every request the app makes
        // reaches this test server.
        SettingManager.getInstance().setHost(mServer.start(0), "cn");
        Net.signUp("13800000200", null, "secret");
        // the host's part: any sound plays for 2 s, and MusicService binds as the system binds it
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 0));
        // setupService creates the service and runs onCreate; its binder is then returned to any
        // bindService call for MusicService's component.
        MusicService service = Robolectric.setupService(MusicService.class);
        shadowOf(mApp).setComponentNameAndServiceForBindService(new ComponentName(mApp, MusicService.class),
                service.onBind(null));
    }

    @After
    public void tearDown() {
        if (mHeadband != null) {
            // The connection state is reset to CONN_IDEL before the unplug, so the next test
            // starts from an unconnected headband.
            UsbConnManager.getInstance(mApp).setConnected(UsbConnManager.CONN_IDEL);
            mHeadband.unplug();
        }
        mServer.stop();
    }

    static ActivityController<HomeActivity> home() {
        ActivityController<HomeActivity> home = Robolectric.buildActivity(HomeActivity.class).setup();
        // The idle runs work that Home posted during setup, such as starting its fragments and
        // requests, before a test looks at the screen.
        ShadowLooper.idleMainLooper();
        return home;
    }

    /**
     * The Nap page of Home.
     */
    static View nap(HomeActivity home) {
        // Searches Home's fragments for the NapFragment and returns its root view; if none is
        // found, the AssertionError fails the test.
        for (Fragment fragment : home.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof NapFragment) {
                return fragment.getView();
            }
        }
        throw new AssertionError("no Nap page");
    }

    /**
     * The screen `from` started: checks it is cls and builds it from that intent.
     */
    static <T extends Activity> ActivityController<T> next(Activity from, Class<T> cls) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        ActivityController<T> activity = Robolectric.buildActivity(cls, intent).setup();
        // The main looper is idled after setup, so the new screen's posted work runs before the
        // caller checks it.
        ShadowLooper.idleMainLooper();
        return activity;
    }

    /**
     * Taps the view showing the text of res (the layouts' links that have no id).
     */
    static void tap(Activity activity, int res) {
        // A missing view fails assertNotNull with the searched text as the message, and a view
        // with no click listener fails because performClick returns false.
        View view = find(activity.getWindow().getDecorView(), activity.getString(res));
        assertNotNull(activity.getString(res), view);
        assertTrue(view.performClick());
        ShadowLooper.idleMainLooper();
    }

    /**
     * Depth-first search in child order that returns the first TextView whose text equals the
     * given text; contentEquals also matches Spanned text character by character, and null means
     * no match.
     */
    private static View find(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    static String text(Activity activity, int id) {
        return text(activity.getWindow().getDecorView(), id);
    }

    static String text(View root, int id) {
        // Throws ClassCastException if the id names a view that is not a TextView, and
        // NullPointerException if no view has that id.
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /**
     * Drags a VolumeBar's knob from where it is to the fraction `to` and lets go.
     */
    static void drag(View volumeBar, float from, float to) {
        // The knob radius is read from the private mPointRadius field, and the usable track is the
        // width minus one radius on each side.
        int radius = ReflectionHelpers.getField(volumeBar, "mPointRadius");
        int width = volumeBar.getWidth() - 2 * radius;
        long now = SystemClock.uptimeMillis();
        // All three events share one timestamp and y = 5. For example, with width 400 and radius
        // 20 the track is 360, so to = 0.25 moves to x = 20 + 90 = 110.
        volumeBar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, from * width, 5, 0));
        volumeBar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, radius + to * width, 5, 0));
        volumeBar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, radius + to * width, 5, 0));
    }

    /**
     * One of MediaManager's players: "mMusicPlayer", "mNoisePlayer" or "mAlarmPlayer".
     */
    MediaPlayer player(String name) {
        // Reads the named private field of the MediaManager singleton, the instance setUp cleared,
        // so this is the player used by this test.
        return ReflectionHelpers.getField(MediaManager.getInstance(mApp), name);
    }
}
