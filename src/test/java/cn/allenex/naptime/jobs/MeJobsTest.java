/*
 * Drives each job of the Me page through Robolectric: the profile editors, the phone, e-mail and
 * password changes, the settings, language and units, the firmware entry, the lock screen during
 * music, the lab, and a refused profile update. setUp builds fresh app singletons and a local
 * NapServer, and points the app's host setting at it, so every test starts with no session and
 * talks only to that server. Each test signs up or in through Net, opens a screen, and taps views.
 * The next helper takes each started intent in order and builds the screen it names, so the whole
 * chain of screens is driven the way the user moves through it.
 */
package cn.allenex.naptime.jobs;

import static cn.allenex.naptime.http.Net.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import cn.allenex.naptime.Application;
import cn.allenex.naptime.MainActivity;
import cn.allenex.naptime.R;
import cn.allenex.naptime.activity.AccountActivity;
import cn.allenex.naptime.activity.BindPhoneActivity;
import cn.allenex.naptime.activity.ChangeBirthAcivity;
import cn.allenex.naptime.activity.ChangeCannotVerifyActivity;
import cn.allenex.naptime.activity.ChangeGenderAcivity;
import cn.allenex.naptime.activity.ChangeHeightAcivity;
import cn.allenex.naptime.activity.ChangeNameActivity;
import cn.allenex.naptime.activity.ChangePasswordActivity;
import cn.allenex.naptime.activity.ChangePhoneVerifyNewActivity;
import cn.allenex.naptime.activity.ChangePhoneVerifyOldActivity;
import cn.allenex.naptime.activity.ChangeWeightAcivity;
import cn.allenex.naptime.activity.EmailActivity;
import cn.allenex.naptime.activity.HardwareActivity;
import cn.allenex.naptime.activity.HomeActivity;
import cn.allenex.naptime.activity.LabActivity;
import cn.allenex.naptime.activity.LanguageActivity;
import cn.allenex.naptime.activity.LockActivity;
import cn.allenex.naptime.activity.PhoneActivity;
import cn.allenex.naptime.activity.SettingActivity;
import cn.allenex.naptime.activity.UnitActivity;
import cn.allenex.naptime.activity.UserInfoActivity;
import cn.allenex.naptime.device.Headband;
import cn.allenex.naptime.device.HeadbandConnection;
import cn.allenex.naptime.fragment.SettingFragment;
import cn.allenex.naptime.http.HttpList;
import cn.allenex.naptime.http.HttpUtils;
import cn.allenex.naptime.http.Net;
import cn.allenex.naptime.lab.CoverActivity;
import cn.allenex.naptime.model.Music;
import cn.allenex.naptime.model.User;
import cn.allenex.naptime.persistence.MusicLikeDao;
import cn.allenex.naptime.persistence.UserDao;
import cn.allenex.naptime.player.MediaManager;
import cn.allenex.naptime.player.MusicProvider;
import cn.allenex.naptime.player.MusicService;
import cn.allenex.naptime.server.NapServer;
import cn.allenex.naptime.setting.SettingManager;
import cn.allenex.naptime.utils.LanguageHelp;
import cn.allenex.naptime.utils.UnitEnum;
import cn.allenex.naptime.view.VerifyView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.allenex.hardware.hardware.UsbConnManager;
import com.ecloud.pulltozoomview.PullToZoomListViewEx;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.List;

/**
 * The Me page's jobs, each started where the user starts it and driven through the
 * screens against the server stand-in (and the headband stand-in for the firmware entry); then the
 * profile update the server refuses, rolled back.
 */
@RunWith(RobolectricTestRunner.class)
public class MeJobsTest {
    /**
     * The local server each test's HTTP calls reach; it is started in setUp and stopped in
     * tearDown.
     */
    private NapServer mServer;
    /**
     * Set only by the firmware test; tearDown uses it being non-null to know that a headband needs
     * unplugging.
     */
    private Headband mHeadband;

    @Before
    public void setUp() throws Exception {
        // Runs before the server starts, so nothing built for this test sees an earlier test's
        // singletons.
        Net.newSingletons();
        // Nulls the static mInstance field of each of these three singletons, so state held by an
        // earlier test in the same JVM does not carry over.
        ReflectionHelpers.setStaticField(UsbConnManager.class, "mInstance", null);
        ReflectionHelpers.setStaticField(MediaManager.class, "mInstance", null);
        ReflectionHelpers.setStaticField(MusicProvider.class, "mInstance", null);
        mServer = new NapServer();
        // The host is set to what start(0) returns, with "cn" as the second argument, so every
        // request made through SettingManager goes to this test's server.
        SettingManager.getInstance().setHost(mServer.start(0), "cn");
    }

    @After
    public void tearDown() {
        if (mHeadband != null) {
            UsbConnManager.getInstance(Application.getInstance()).setConnected(UsbConnManager.CONN_IDEL);
            mHeadband.unplug();
        }
        // Runs after any headband cleanup, and for every test.
        mServer.stop();
    }

    @Test
    public void profileRowsOpenTheirEditorsAndANewNameReachesTheServer() throws Exception {
        Net.signUp("13800000016", null, "secret16");
        ActivityController<UserInfoActivity> controller = Robolectric.buildActivity(UserInfoActivity.class).setup();
        UserInfoActivity info = controller.get();
        ListView rows = ((PullToZoomListViewEx) info.findViewById(R.id.user_listview)).getPullRootView();
        // Position 0 is the zoom header; then name, gender, weight, height, age, e-mail.
        Class<?>[] editors = {ChangeNameActivity.class, ChangeGenderAcivity.class, ChangeWeightAcivity.class,
                ChangeHeightAcivity.class, ChangeBirthAcivity.class, EmailActivity.class};
        // Positions 1 to 6 map to editors[0] to editors[5], because the list's position 0 is the
        // header. Each click must start exactly the matching editor class.
        for (int i = 1; i <= editors.length; i++) {
            shadowOf(rows).performItemClick(i);
            // getNextStartedActivity consumes the intent, so each check sees only the start made
            // by its own click.
            assertEquals(editors[i - 1].getName(), shadowOf(info).getNextStartedActivity().getComponent().getClassName());
        }

        // Clicks the name row again, this time to build and drive its editor rather than just
        // check which class it opens.
        shadowOf(rows).performItemClick(1);
        ChangeNameActivity change = next(info, ChangeNameActivity.class);
        EditText name = change.findViewById(R.id.name_edit);
        // The editor starts with the name the signed-up user already has.
        assertEquals("Ann", name.getText().toString());
        name.setText("Annie");
        shadowOf(change).clickMenuItem(R.id.menu_confirm);
        // The update answer comes back on an HTTP thread, so the main looper is run until the
        // editor finishes and a toast appears.
        idleUntil(() -> change.isFinishing() && ShadowToast.getTextOfLatestToast() != null);
        assertEquals(change.getString(R.string.user_update_success), ShadowToast.getTextOfLatestToast());
        // Checks the server itself, not just the local copy, through a fresh getUserInfoSelf call.
        assertEquals("Annie", serverUser().getName());

        // Pausing and resuming the profile screen makes it rebuild its rows, and row 1 (the name)
        // must then show the new value.
        controller.pause().resume();
        assertEquals("Annie", ((TextView) rows.getAdapter().getView(1, null, rows).findViewById(R.id.user_val)).getText().toString());
    }

    @Test
    public void phoneBoundThenChangedWithOldAndNewCodesThenPasswordChanged() throws Exception {
        // This user signs up by e-mail with no phone, so the account screen starts with the phone
        // not bound.
        Net.signUp(null, "eve@example.com", "secret17");
        AccountActivity account = Robolectric.buildActivity(AccountActivity.class).setup().get();
        assertEquals(account.getString(R.string.set_tip_not_binded_button), text(account, R.id.phone_not_bind));

        // Bind a phone: its number, then the code sent to it.
        account.findViewById(R.id.account_bind_layout).performClick();
        // Reads inside out: open the bind screen, type the number (which returns the code screen),
        // enter the code the server last sent to that number, then land on the phone screen.
        PhoneActivity phone = next(enterCode(bindPhone(next(account, BindPhoneActivity.class), "13800000017"),
                mServer.lastCode("13800000017")), PhoneActivity.class);
        // The displayed number keeps its first three and last four digits, so "13800000017" shows
        // as "138****0017".
        assertEquals("138****0017", text(phone, R.id.phone_phone));
        // The local user record must also be marked phone-verified after binding.
        assertTrue(new UserDao(phone).getUser().isPhoneVerified());

        // Change it: a code to the old phone (with the help for one that does not come), then the
        // new number and its code.
        click(phone, R.string.change_title);
        ChangePhoneVerifyOldActivity verifyOld = next(phone, ChangePhoneVerifyOldActivity.class);
        assertEquals("138****0017", text(verifyOld, R.id.verify_account));
        // Checks the help screen opens, then carries on with verifyOld, which stays usable because
        // only the started intent was consumed.
        verifyOld.findViewById(R.id.verify_cannot).performClick();
        next(verifyOld, ChangeCannotVerifyActivity.class);
        // The old phone's code leads to a bind screen for the new number, which goes through the
        // same bind-then-code chain.
        BindPhoneActivity bind = next(enterCode(verifyOld, mServer.lastCode("13800000017")), BindPhoneActivity.class);
        phone = next(enterCode(bindPhone(bind, "13900000017"), mServer.lastCode("13900000017")), PhoneActivity.class);
        assertEquals("139****0017", text(phone, R.id.phone_phone));
        // The server's masked phone must match what the screen shows.
        assertEquals("139****0017", serverUser().getSafePhone());

        // Change the password: signed out, and only the new one signs in.
        click(account, R.string.changepassword_title);
        ChangePasswordActivity password = next(account, ChangePasswordActivity.class);
        ((EditText) password.findViewById(R.id.eidt_one)).setText("secret17");
        ((EditText) password.findViewById(R.id.eidt_two)).setText("newSecret17");
        password.findViewById(R.id.comm_button).performClick();
        // A password change ends on MainActivity, and a stored user id of 0 means nobody is signed
        // in.
        next(password, MainActivity.class);
        assertEquals(0, SettingManager.getInstance().getUser());
        // Goes straight to the auth endpoint: the old password must now fail and the new one
        // succeed.
        assertFalse(Net.call(c -> HttpUtils.getInstance().authToken("eve@example.com", "secret17", c)).ok());
        assertTrue(Net.call(c -> HttpUtils.getInstance().authToken("eve@example.com", "newSecret17", c)).ok());
    }

    @Test
    public void outsideTheMainlandTheEmailIsVerifiedWithACode() throws Exception {
        // Registered by hand with "us" as the second argument to userRegister, instead of through
        // signUp, then signed in.
        final User user = Net.newUser(null, "fay@example.com", "secret23");
        assertTrue(Net.call(c -> HttpUtils.getInstance().userRegister(user, "us", c)).ok());
        Net.signIn("fay@example.com", "secret23");
        AccountActivity account = Robolectric.buildActivity(AccountActivity.class).setup().get();
        // The masked e-mail keeps the first character of the local part and the whole domain.
        assertEquals("f***@example.com", text(account, R.id.account_phone));
        assertEquals(account.getString(R.string.set_tip_not_verified_button), text(account, R.id.phone_not_bind));

        account.findViewById(R.id.account_bind_layout).performClick();
        ChangePhoneVerifyNewActivity verify = next(account, ChangePhoneVerifyNewActivity.class);
        // no code came: once the minute is over, the link asks for another one
        View resend = AccountScreens.find(verify.getWindow().getDecorView(), verify.getString(R.string.layout_verify_resend));
        // Saved before the resend so it can be compared with the code that arrives next.
        String first = mServer.lastCode("fay@example.com");
        // Moves the main looper's clock on by 60 seconds, so any countdown posted on it runs out
        // before the link is tapped.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        resend.performClick();
        // Waits for outstanding HTTP answers, so the resend has reached the server before its last
        // code is read.
        Net.awaitAnswers();
        assertNotSame("a new code went out", first, mServer.lastCode("fay@example.com"));
        // The correct code ends on the account screen, and both the local and the server record
        // must show the e-mail as verified.
        next(enterCode(verify, mServer.lastCode("fay@example.com")), AccountActivity.class);
        assertTrue(new UserDao(verify).getUser().isEmailVerified());
        assertTrue(serverUser().isEmailVerified());
    }

    @Test
    public void settingsAreStoredLanguageAndUnitsSwitchedAndSignOutClearsTheUser() throws Exception {
        Net.signUp("13800000018", null, "secret18");
        SettingActivity setting = Robolectric.buildActivity(SettingActivity.class).setup().get();
        SettingManager settings = SettingManager.getInstance();

        // The data-play row asks in a dialog. The positive button turns the setting on.
        setting.findViewById(R.id.set_play).performClick();
        answer(DialogInterface.BUTTON_POSITIVE);
        assertTrue(settings.getDataPlay());
        setting.findViewById(R.id.set_download).performClick();
        // The negative answer leaves the switch unchecked and the stored download setting false.
        answer(DialogInterface.BUTTON_NEGATIVE);
        assertFalse(((Switch) setting.findViewById(R.id.set_download)).isChecked());
        assertFalse(settings.getDataDownload());
        // These three rows toggle with no dialog, flipping feedback and alarm shake to false and
        // music order to true.
        setting.findViewById(R.id.set_feedback).performClick();
        assertFalse(settings.getShakeFeedback());
        setting.findViewById(R.id.set_alarm_shake).performClick();
        assertFalse(settings.isShake());
        setting.findViewById(R.id.set_music_seq).performClick();
        assertTrue(settings.isMusicOrder());

        // The unit row has no id, so click finds it by its text.
        click(setting, R.string.layout_set_unit);
        UnitActivity unit = next(setting, UnitActivity.class);
        unit.findViewById(R.id.weight_lb).performClick();
        // the profile follows each unit: the weight in lb, the height still in cm
        ListView rows = ((PullToZoomListViewEx) Robolectric.buildActivity(UserInfoActivity.class).setup().get()
                .findViewById(R.id.user_listview)).getPullRootView();
        // Row 3 is weight and row 4 is height (0 is the header, then name and gender). Only the
        // weight unit has changed so far, so the weight reads in lb and the height in cm.
        assertEquals("122.1lb", ((TextView) rows.getAdapter().getView(3, null, rows).findViewById(R.id.user_val)).getText().toString());
        assertEquals("168cm", ((TextView) rows.getAdapter().getView(4, null, rows).findViewById(R.id.user_val)).getText().toString());
        // Picking ft switches the height unit as well, so both units are imperial afterwards.
        unit.findViewById(R.id.height_ft).performClick();
        assertEquals(UnitEnum.IMPERIAL, settings.getHeightUnit());
        assertEquals(UnitEnum.IMPERIAL, settings.getWeightUnit());
        // Each unit row holds its own lang_checked mark. Only the chosen row's mark is visible.
        assertEquals(View.VISIBLE, unit.findViewById(R.id.height_ft).findViewById(R.id.lang_checked).getVisibility());
        assertEquals(View.GONE, unit.findViewById(R.id.height_cm).findViewById(R.id.lang_checked).getVisibility());

        click(setting, R.string.lang_title);
        LanguageActivity language = next(setting, LanguageActivity.class);
        ListView langs = language.findViewById(R.id.lang_listview);
        // Position 0 in the language list gives language index 0, whose default language code is
        // "cn".
        shadowOf(langs).performItemClick(0);
        Intent home = shadowOf(language).getNextStartedActivity();
        assertEquals(HomeActivity.class.getName(), home.getComponent().getClassName());
        // The language screen restarts Home with needReset set to true.
        assertTrue(home.getBooleanExtra("needReset", false));
        assertEquals(0, settings.getLanguageIndex());
        assertEquals("cn", LanguageHelp.getCurDefaultLang());
        // the layouts' words follow the language too
        setting = Robolectric.buildActivity(SettingActivity.class).setup().get();
        // Looks the sign-out row up by its label in that language, which proves the layout text
        // changed.
        assertNotNull(AccountScreens.find(setting.getWindow().getDecorView(), "退出登录"));

        click(setting, R.string.layout_sign_out);
        // Confirming sign-out ends on MainActivity and clears the stored user id to 0.
        answer(DialogInterface.BUTTON_POSITIVE);
        next(setting, MainActivity.class);
        assertEquals(0, settings.getUser());
    }

    @Test
    @Config(shadows = HeadbandConnection.class)
    public void firmwareEntryShowsWhenTheHeadbandIsPluggedInAndOpensTheHardwareScreen() throws Exception {
        Net.signUp("13800000019", null, "secret19");
        HomeActivity home = openMePage();
        final View update = home.findViewById(R.id.me_update);
        // With no headband plugged in, the firmware entry starts hidden.
        assertEquals(View.GONE, update.getVisibility());

        // Plugged in while the Me page is open: its attach receiver connects and shows the entry.
        mHeadband = new Headband("NP20190501ABCDEF0123456789ABCDEF");
        mHeadband.plugIn();
        mHeadband.grantPermission();
        idleUntil(() -> update.getVisibility() == View.VISIBLE);
        update.performClick();
        // Tapping the entry must start HardwareActivity from home.
        next(home, HardwareActivity.class);

        // Back on the page with the headband unplugged: the entry hides again.
        mHeadband.unplug();
        // Waits until the USB manager reports idle, so the pause and resume below see the
        // unplugged state.
        idleUntil(() -> UsbConnManager.CONN_IDEL == UsbConnManager.getInstance(home).getConnectedState());
        // Pausing and resuming home makes the Me page check the connection again and hide the
        // entry.
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(home);
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(home);
        idleUntil(() -> update.getVisibility() == View.GONE);
    }

    @Test
    public void screenOffDuringMusicShowsTheLockScreenThatLikesSkipsAndUnlocks() throws Exception {
        Net.signUp("13800000020", null, "secret20");
        // Every data source reports a 2000 ms duration with no preparation delay, so the service
        // can play without real media.
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(2000, 0));
        // The nap session's part: the service playing a server channel, its receiver registered.
        MusicService service = Robolectric.setupService(MusicService.class);
        // Fetches channel 1's list from the server and parses it into the same HttpList<Music>
        // type the app uses.
        HttpList<Music> songs = new Gson().fromJson(
                Net.call(c -> HttpUtils.getInstance().getChannelMusics(1, c)).body,
                new TypeToken<HttpList<Music>>() {}.getType());
        SettingManager.getInstance().setChannel(1, "Forest");
        MusicProvider.getInstance().setMusics(songs.getList());
        // The later assertions expect the first song to be current, so this next() lands on index
        // 0.
        service.next();
        service.registerReceiver();
        // Binding to MusicService from the app returns this service's binder, so the lock screen
        // works with the very instance that is playing.
        shadowOf(Application.getInstance()).setComponentNameAndServiceForBindService(
                new ComponentName(Application.getInstance(), MusicService.class), service.onBind(null));

        // The screen-off broadcast reaches the receiver registered above, which starts
        // LockActivity from the application context.
        Application.getInstance().sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent = shadowOf(Application.getInstance()).getNextStartedActivity();
        assertEquals(LockActivity.class.getName(), intent.getComponent().getClassName());
        // The lock screen is built from the started intent so that it gets the same extras the
        // service sent.
        LockActivity lock = Robolectric.buildActivity(LockActivity.class, intent).setup().get();
        List<Music> list = songs.getList();
        assertEquals(list.get(0).getTitle(), text(lock, R.id.lock_musicname));
        assertEquals("Forest", text(lock, R.id.lock_channel));

        lock.findViewById(R.id.lock_like).performClick();
        // The like is stored locally at once. The server's like list is polled until it holds the
        // song's id.
        assertNotNull(new MusicLikeDao(lock).findById(list.get(0).getMusicID()));
        Net.await(() -> Net.call(c -> HttpUtils.getInstance().getMusicLike(c)).body
                .contains("\"id\":" + list.get(0).getMusicID()));

        lock.findViewById(R.id.lock_next).performClick();
        // Runs the main looper so the skip's updates to the text and the provider have landed
        // before they are checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(list.get(1).getTitle(), text(lock, R.id.lock_musicname));
        assertEquals(list.get(1).getTitle(), MusicProvider.getInstance().getCurMusic().getTitle());

        // Slide the lock to the right past half its width.
        View lockView = lock.findViewById(R.id.lock_view);
        // Every touch is at half the view's height. The drag goes from x=1 to width-1, well past
        // half the width.
        float y = lockView.getHeight() / 2f;
        touch(lockView, MotionEvent.ACTION_DOWN, 1, y);
        touch(lockView, MotionEvent.ACTION_MOVE, lockView.getWidth() - 1, y);
        touch(lockView, MotionEvent.ACTION_UP, lockView.getWidth() - 1, y);
        // Gives posted work up to 500 ms of main-looper time to finish the unlock before the test
        // checks that the screen is finishing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertTrue(lock.isFinishing());
        // Unregistered so the service's receiver does not outlive this test.
        service.unregisterReceiver();
    }

    @Test
    public void labFromTheMeToolbarStoresItsSwitchesAndPin6666OpensTheCovers() throws Exception {
        Net.signUp("13800000021", null, "secret21");
        HomeActivity home = openMePage();
        // The lab opens from the Me page fragment's toolbar, not from an id on home.
        settingFragment(home).getView().findViewById(R.id.toolbar).performClick();
        LabActivity lab = next(home, LabActivity.class);

        lab.findViewById(R.id.lab_shake).performClick();
        lab.findViewById(R.id.lab_music).performClick();
        // Each tap flips one lab setting: shake becomes false and music order becomes true.
        assertFalse(SettingManager.getInstance().isShake());
        assertTrue(SettingManager.getInstance().isMusicOrder());

        ViewGroup pad = lab.findViewById(R.id.lab_lock_view);
        // The pad's child 1 is a row, and that row's child 2 is the key this test taps four times
        // to enter 6666.
        View six = ((ViewGroup) pad.getChildAt(1)).getChildAt(2);
        for (int i = 0; i < 4; i++) {
            six.performClick();
        }
        // The correct pin ends on CoverActivity started from the lab.
        next(lab, CoverActivity.class);
    }

    @Test
    public void profileUpdateTheServerRefusesIsRolledBack() throws Exception {
        Net.signUp("13800000022", null, "secret22");
        UserDao userDao = new UserDao(Application.getInstance());
        // The session ended on the server (signed in elsewhere): the stored token is refused.
        User stale = new User();
        // Writes a user holding only a token the server will refuse, so the next authenticated
        // request fails.
        stale.setToken("expired");
        userDao.updateUser(stale);

        // The editor is built straight from an intent carrying the stored user in the "userInfo"
        // extra.
        Intent intent = new Intent(Application.getInstance(), ChangeNameActivity.class)
                .putExtra("userInfo", userDao.getUser());
        ChangeNameActivity change = Robolectric.buildActivity(ChangeNameActivity.class, intent).setup().get();
        ((EditText) change.findViewById(R.id.name_edit)).setText("Annie");
        shadowOf(change).clickMenuItem(R.id.menu_confirm);
        idleUntil(() -> change.isFinishing() && ShadowToast.getTextOfLatestToast() != null);
        // The refusal ends the editor with this toast, and the stored name keeps its old value.
        assertEquals("Please sign in again", ShadowToast.getTextOfLatestToast());
        assertEquals("Ann", userDao.getUser().getName());
    }

    /**
     * Home with the Me tab chosen, as the user reaches the Me page.
     */
    private static HomeActivity openMePage() throws Exception {
        // The Me tab is child 2 of the home menu layout.
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        ((ViewGroup) home.findViewById(R.id.home_menulayout)).getChildAt(2).performClick();
        // The fragment is added and resumed through posted work, so the main looper is run until
        // settingFragment finds it resumed.
        idleUntil(() -> settingFragment(home) != null && settingFragment(home).isResumed());
        return home;
    }

    /**
     * Returns the first SettingFragment among home's fragments, or null before one is added;
     * openMePage polls on that null.
     */
    private static SettingFragment settingFragment(HomeActivity home) {
        for (Fragment fragment : home.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof SettingFragment) {
                return (SettingFragment) fragment;
            }
        }
        return null;
    }

    private static User serverUser() throws Exception {
        // Asks the server for the current user with the stored token and parses the body with
        // Net.parseUser.
        return Net.parseUser(Net.call(c -> HttpUtils.getInstance().getUserInfoSelf(c)).body);
    }

    /**
     * Waits for the screen the activity starts next (callbacks start them from OkHttp threads)
     * and builds it from that intent.
     */
    private static <T extends Activity> T next(Activity from, Class<T> cls) throws Exception {
        // peek does not consume the intent, so the wait can poll. getNextStartedActivity then
        // takes it, so each call uses one start, and a different class fails the assertion.
        idleUntil(() -> shadowOf(from).peekNextStartedActivity() != null);
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        // The new screen is built from the real intent, so its extras reach it as the app sent
        // them.
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    /**
     * Types the number into the bind screen and taps next (the code is sent to that phone).
     */
    private static Activity bindPhone(BindPhoneActivity bind, String number) throws Exception {
        ((EditText) bind.findViewById(R.id.eidt_one)).setText(number);
        bind.findViewById(R.id.comm_button).performClick();
        ChangePhoneVerifyNewActivity verify = next(bind, ChangePhoneVerifyNewActivity.class);
        // The code screen must show the number that was typed.
        assertEquals(number, text(verify, R.id.verify_account));
        return verify;
    }

    /**
     * Types the code into the screen's VerifyView as digit keys and taps its button.
     */
    private static Activity enterCode(Activity activity, String code) {
        VerifyView verifyView = activity.findViewById(R.id.verify_view);
        for (char digit : code.toCharArray()) {
            // KEYCODE_0 through KEYCODE_9 are consecutive, so for the digit '7' this sends
            // KEYCODE_0 + 7, which is KEYCODE_7.
            verifyView.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_0 + digit - '0'));
        }
        View button = activity.findViewById(R.id.verify_button);
        // The button must be enabled once the whole code is typed, or the tap below would do
        // nothing.
        assertTrue(button.isEnabled());
        button.performClick();
        return activity;
    }

    /**
     * Taps the view that handles clicks for the text (views the layout leaves without an id).
     */
    private static void click(Activity activity, int textId) {
        // The match is often the label inside a row, so the loop climbs parents until it reaches
        // the view that has a click listener.
        View view = AccountScreens.find(activity.getWindow().getDecorView(), activity.getString(textId));
        assertNotNull(view);
        while (!view.hasOnClickListeners()) {
            view = (View) view.getParent();
        }
        view.performClick();
    }

    private static void answer(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        // Runs the main looper so the button's handler has finished before the caller checks the
        // settings.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // The down time and event time are the same and the meta state is 0. The events go
        // straight to the view, so its own touch handling runs.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }
}
