package cn.allenex.naptime.jobs;

import static cn.allenex.naptime.http.Net.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.allenex.naptime.http.Net;
import cn.allenex.naptime.server.NapServer;
import cn.allenex.naptime.setting.SettingManager;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;


/**
 * What the account job tests share: the server stand-in the app is pointed at, and the user's
 * hand on the screens (taps, typed codes) with waits for what the OkHttp threads hand back.
 */
abstract class AccountScreens {
    NapServer mServer;
    String mBase;

    @Before
    public void startServer() throws Exception {
        Net.newSingletons();
        mServer = new NapServer();
        mBase = mServer.start(0);
        SettingManager.getInstance().setHost(mBase, "cn");
    }

    @After
    public void stopServer() {
        mServer.stop();
    }

    /**
     * Waits for the next screen the app starts, checks it is cls, and builds it from that intent
     * up to its window's focus (the sign-up steps set their rulers then).
     */
    static <T extends Activity> T next(Class<T> cls) throws Exception {
        ActivityController<T> controller = Robolectric.buildActivity(cls, nextIntent(cls)).setup();
        // A device measures a new window twice before laying it out (before and after its insets);
        // the rulers size their marks in the first measure for the second. Robolectric measures once.
        View root = controller.get().getWindow().getDecorView();
        forceLayout(root);
        root.requestLayout();
        ShadowLooper.idleMainLooper();
        return controller.windowFocusChanged(true).get();
    }

    private static void forceLayout(View view) {
        view.forceLayout();
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                forceLayout(((ViewGroup) view).getChildAt(i));
            }
        }
    }

    static Intent nextIntent(Class<?> cls) throws Exception {
        final Intent[] intent = new Intent[1];
        idleUntil(() -> (intent[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
        assertEquals(cls.getName(), intent[0].getComponent().getClassName());
        return intent[0];
    }

    /**
     * Taps the view showing the text of res (the layouts' buttons that have no id).
     */
    static void tap(Activity activity, int res) {
        View view = find(activity.getWindow().getDecorView(), activity.getString(res));
        assertNotNull(activity.getString(res), view);
        assertTrue(view.performClick());
    }

    /**
     * The view showing the text, passing over toolbar titles.
     */
    static View find(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())
                && !(view.getParent() instanceof Toolbar)) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * A finger down on a view that chooses on ACTION_DOWN (region, gender).
     */
    static void press(View view) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
    }

    /**
     * Types digits as the number keyboard sends them to a VerifyView.
     */
    static void typeCode(View verifyView, String code) {
        press(verifyView);
        for (char digit : code.toCharArray()) {
            verifyView.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_0 + digit - '0'));
        }
    }

    /**
     * A code other than the one sent.
     */
    static String wrongCode(String code) {
        return code.equals("0000") ? "1111" : "0000";
    }
}
