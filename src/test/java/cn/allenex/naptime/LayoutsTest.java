/*
 * Three Robolectric tests check resource layouts against what the app code expects, using a plain
 * AppCompatActivity, rebuilt before each test, for inflation and resource lookup. inflate reads
 * the layout XML from disk and collects every dotted tag name plus each type named in the pairs.
 * It inflates only when all of those classes load, otherwise it returns null and records the
 * reason in mSkipped. The first test walks each LAYOUTS row's pairs, and the third matches
 * android:onClick names in the XML against public methods of the activities in HANDLERS. Both
 * gather every mismatch into a list and assert once, while the second test asserts each starting
 * state directly.
 */
package cn.allenex.naptime;

import android.graphics.drawable.AnimationDrawable;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * The layouts the code inflates: each one inflates, holds the ids the code looks up with the types
 * it casts them to, starts in the state the code expects, and names in android:onClick only
 * handlers its activities have. Classes are named by string, so a layout whose view classes are not
 * in the build is skipped (and listed) instead of breaking the compile.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class LayoutsTest {
    /**
     * layout, then "id:Type" pairs. Type: android.widget.* by simple name, View, the aliases below,
     * v.X for cn.allenex.naptime.view.X, or a full name. "a/b" looks b up inside a; "!id" must be
     * absent; "." is the root.
     */
    private static final String[][] LAYOUTS = {
            {"activity_main", "guide_viewpager:cn.trinea.android.view.autoscrollviewpager.AutoScrollViewPager"},
            {"item_guide", "guide_image:ImageView guide_title:TextView guide_description:TextView"},
            {"activity_location", "sign_header_image:ImageView location_china:ImageView location_world:ImageView location_button:View"},
            {"activity_register_cn", "regi_button:Button regi_name:EditText regi_phone:EditText regi_password:EditText regi_account_layout:View regi_clickableimage:v.ClickableImageView regi_more_image:ImageView regi_button_layout:View"},
            {"activity_register", "regi_button:Button regi_name:EditText !regi_phone regi_email:EditText regi_password:EditText regi_account_layout:View regi_clickableimage:v.ClickableImageView regi_more_image:ImageView regi_button_layout:View"},
            {"activity_login_cn", "sign_header_image:ImageView sign_header_text:TextView sign_account_layout:View sign_password_layout:View sign_account:EditText sign_password:EditText sign_button:Button sign_clickableimage:v.ClickableImageView"},
            {"activity_forget", "sign_header_text:TextView forget_account:EditText"},
            {"activity_reset", "sign_header_text:TextView reset_button:Button reset_password:EditText"},
            {"activity_verify", "sign_header_text:TextView sign_header_image:View verify_account_err_layout:View verify_account:TextView verify_button:Button verify_view:v.VerifyView verify_not:View"},
            {"activity_changeverify", "toolbar:Toolbar verify_button:Button verify_view:v.VerifyView verify_account:TextView verify_cannot:View verify_description:View"},
            {"edittext_verify", ".:LinearLayout verify_text:TextView"},
            {"activity_gender", "sign_header_text:TextView gender_female:ImageView gender_male:ImageView gender_alien:View gender_alien/gender_alien_image:ImageView gender_alien/gender_alien_text:TextView gender_button:Button"},
            {"activity_changegender", "toolbar:Toolbar gender_female:ImageView gender_male:ImageView gender_alien:View gender_alien/gender_alien_image:ImageView gender_alien/gender_alien_text:TextView"},
            {"activity_height", "sign_header_text:TextView height_ruler:v.HeightRuler height_value:TextView height_value_eg:TextView"},
            {"activity_changeheight", "toolbar:Toolbar height_ruler:v.HeightRuler height_value:TextView height_value_eg:TextView"},
            {"activity_weight", "sign_header_text:TextView weight_scale:v.WeightScale weight_value:TextView weight_value_eg:TextView"},
            {"activity_changeweight", "toolbar:Toolbar weight_scale:v.WeightScale weight_value:TextView weight_value_eg:TextView"},
            {"activity_birth", "sign_header_text:TextView time_year:v.TimeRuler time_month:v.TimeRuler"},
            {"activity_changebirth", "toolbar:Toolbar time_year:v.TimeRuler time_month:v.TimeRuler"},
            {"activity_changename", "toolbar:Toolbar name_edit:EditText"},
            {"activity_email", "toolbar:Toolbar email_edit:EditText"},
            {"activity_changepassword", "toolbar:Toolbar eidt_one:EditText eidt_two:EditText eidt_one_description:TextView eidt_two_description:TextView comm_button:Button"},
            {"activity_phone", "toolbar:Toolbar phone_phone:TextView"},
            {"activity_account", "toolbar:Toolbar phone_not_bind:TextView phone_bind:View phone_bind_in:View account_other:View account_email:TextView account_phone_title:View account_phone_image:ImageView account_phone:TextView account_bind_layout:View"},
            {"activity_userinfo", "toolbar:Toolbar user_listview:com.ecloud.pulltozoomview.PullToZoomListViewEx"},
            {"item_userinfo", "user_key:TextView user_val:TextView user_description:TextView"},
            {"activity_setting", "toolbar:Toolbar set_download_layout:View set_play:Switch set_download:Switch set_feedback:Switch set_alarm_shake:Switch set_music_seq:Switch set_last_lang:TextView set_cur_lang:TextView"},
            {"activity_language", "toolbar:Toolbar lang_listview:ListView lang_magnifier:View lang_music:ImageView lang_text:View"},
            {"item_language", "lang_lang:TextView lang_checked:ImageView"},
            {"activity_set_unit", "toolbar:Toolbar height_cm/lang_lang:TextView height_cm/lang_checked:View height_ft/lang_lang:TextView height_ft/lang_checked:View weight_kg/lang_lang:TextView weight_kg/lang_checked:View weight_lb/lang_lang:TextView weight_lb/lang_checked:View"},
            {"activity_home", "home_layout:RelativeLayout home_viewpager:ViewPager home_menulayout:v.MenuLayout"},
            {"activity_data", "toolbar:Toolbar data_content:FrameLayout"},
            {"fragment_data", "toolbar:Toolbar data_demo:View data_content:FrameLayout"},
            {"fragment_nap", "toolbar:Toolbar nap_start:View nap_lights:v.LightsView nap_circle:v.CircleView nap_clock:View nap_music:View nap_whitenoise:View nap_how_to_use:View nap_clock_circle:v.CirclePoint nap_clock_text:TextView nap_clock_time:TextView noise_name:TextView music_name:TextView"},
            {"content_data", "data_scroll:ScrollView data_score:v.ScoreView data_sleep_layout:View data_relax_layout:View data_relax_duration_layout:View data_sleep_quality:TextView data_relax_quality:TextView data_relax_duration:TextView data_sleepchart:v.SleepView data_tostart_duration:TextView data_tomore_duration:TextView data_towake_duration:TextView data_tip_title:TextView data_tip_detail:TextView data_music_in:View data_historymusic:View data_music_name:TextView feedback_image:ImageView feedback_text:TextView feedback_checked:View data_feedback:View feedback_angry:View feedback_sad:View feedback_smile:View feedback_happy:View data_instabug:View"},
            {"fragment_me", "toolbar:Toolbar me_update:View me_msg_point:View me_download:View me_download_line:View me_msg:View me_userinfo:View me_setting:View me_like:View me_market:View me_help:View me_about:View me_feedback:View me_username:TextView me_bind:View me_bind_name:TextView me_bind_description:TextView me_bind_button:TextView me_download_num:TextView me_like_num:TextView"},
            {"activity_musicselect", "toolbar_layout:View toolbar:Toolbar music_smart:v.MusicChannelView music_love:v.MusicChannelView music_offline:v.MusicChannelView music_offline_layout:View music_more:View music_gridview:GridView music_how_to_save:TextView music_local:View music_local_name:TextView music_local_checked:View"},
            {"item_musicchannel", "music_channel:v.MusicChannelView"},
            {"activity_noise", "toolbar_layout:View toolbar:Toolbar noise_listview:ListView noise_button:android.support.design.widget.FloatingActionButton noise_spectrumlayout:View noise_spectrumview:v.SpectrumView noise_buttonlayout:View noise_switch:Switch noise_volumeimage:ImageView noise_volumebar:v.VolumeBar"},
            {"item_noise", "noise_music:v.NoiseMusicView"},
            {"activity_alarm", "toolbar:Toolbar noise_volumebar:v.VolumeBar songs_listview:ListView"},
            {"activity_clock", "toolbar:Toolbar clock_name:TextView clock_intelligent_description:TextView clock_intelligent_switch:Switch clock_tip_description:TextView clock_normal_switch:Switch clock_normal_time:TextView"},
            {"activity_intelligent", ""},
            {"activity_history", "toolbar:Toolbar history_recyclerview:RecyclerView"},
            {"item_history", "history_duration:TextView history_date:TextView history_score:TextView"},
            {"item_group", "group_month:TextView group_shrink:ImageView"},
            {"activity_historymusic", "toolbar:Toolbar historymusic_listview:ListView"},
            {"item_historymusic", "historymusic_download:v.DownloadButton historymusic_this:TextView historymusic_name:TextView historymusic_like:ImageView historymusic_lottie:Lottie"},
            {"activity_songs", "toolbar:Toolbar songs_description:TextView songs_recyclerview:RecyclerView songs_noresource:View"},
            {"item_downloaded", "downloaded_name:TextView downloaded_lottie:Lottie"},
            {"activity_msg", "toolbar:Toolbar msg_recyclerview:RecyclerView msgs_noresource:View"},
            {"item_msg", "msg_image:ImageView msg_title:TextView msg_content:TextView msg_time:TextView"},
            {"activity_lab", "toolbar:Toolbar lab_shake:Switch lab_music:Switch lab_dots:com.andrognito.pinlockview.IndicatorDots lab_lock_view:com.andrognito.pinlockview.PinLockView"},
            {"activity_lock", "lock_view:v.LockView"},
            {"view_lock", "lock_anim:View lock_like:ImageView lock_next:ImageView lock_musicname:TextView lock_channel:TextView lock_image:ImageView lock_time:TextView"},
            {"activity_statistics", "toolbar:Toolbar statistics_viewpager:ViewPager statistics_tabs:v.PagerSlidingTabStrip"},
            {"activity_testfeedback", "web_title:TextView web_view:android.webkit.WebView"},
            {"activity_otg", "toolbar:Toolbar"},
            {"activity_about", "toolbar:Toolbar about_version:TextView"},
            {"activity_music", "music_liked:CheckBox"},
            {"activity_hardwareupdate", ""},
            {"popup_channelview", "relax_loopView:com.weigan.loopview.LoopView relax_confirm_channel:View"},
            {"popup_wear", "wear_close:View"},
            {"popup_timepicker", "timepicker:TimePicker clock_confirm:View clock_cancel:View"},
            {"layout_relax_alarm", "alarm_time:TextView"},
            {"popu_chartmsg", ""},
            {"popup_connwindow", "conn_scrolltext:v.ScrollText conn_failure:View conn_image:View conn_disconn:View conn_disconn/conn_dis_title:TextView conn_disconn/conn_dis_description:TextView conn_disconn/conn_dis_button:Button conn_lottie:Lottie button_succ:Button button_fail:Button button_conn:Button conn_fail_button:Button"},
            {"toast_image", "toast_text:TextView toast_image:ImageView"},
    };

    /** The activities that set each layout holding android:onClick handlers. */
    private static final String[][] HANDLERS = {
            {"activity_main", "MainActivity"},
            {"activity_location", "activity.LocationActivity"},
            {"activity_register_cn", "activity.RegisterActivity"},
            {"activity_register", "activity.RegisterUsActivity"},
            {"activity_login_cn", "activity.LoginActivity"},
            {"activity_forget", "activity.ForgetActivity"},
            {"activity_reset", "activity.ResetActivity"},
            {"activity_verify", "activity.VerifyActivity activity.ResetVerifyActivity"},
            {"activity_changeverify", "activity.ChangePhoneVerifyOldActivity activity.ChangePhoneVerifyNewActivity"},
            {"activity_gender", "activity.GenderActivity"},
            {"activity_height", "activity.HeightActivity"},
            {"activity_weight", "activity.WeightActivity"},
            {"activity_birth", "activity.BirthActivity"},
            {"activity_changepassword", "activity.ChangePasswordActivity activity.BindPhoneActivity activity.ChangePhoneActivity"},
            {"activity_phone", "activity.PhoneActivity"},
            {"activity_account", "activity.AccountActivity"},
            {"activity_setting", "activity.SettingActivity"},
            {"activity_musicselect", "activity.MusicSelectActivity"},
            {"activity_clock", "activity.ClockActivity"},
            {"activity_intelligent", "activity.IntelligentDescriptionActivity"},
            {"activity_songs", "activity.SongsActivity activity.LikeActivity"},
            {"activity_otg", "activity.OTGActivity"},
            {"activity_about", "activity.AboutActivity"},
            {"activity_music", "activity.MusicActivity"},
            {"activity_testfeedback", "activity.FeedbackActivity"},
    };

    /**
     * Matches an opening tag whose name holds at least one dot, so only fully qualified classes
     * are collected. For example, "<cn.allenex.naptime.view.ScrollText " yields
     * "cn.allenex.naptime.view.ScrollText", while "<TextView" has no dot and is ignored. The
     * trailing space, slash or '>' makes sure the whole name was read.
     */
    private static final Pattern TAG = Pattern.compile("<([a-zA-Z_][\\w]*(\\.[\\w]+)+)[\\s/>]");
    /**
     * Captures the handler name between the quotes; only word characters match.
     */
    private static final Pattern ON_CLICK = Pattern.compile("android:onClick=\"(\\w+)\"");

    /**
     * The context and resource source for inflate and id, rebuilt before each test.
     */
    private AppCompatActivity mActivity;
    /**
     * JUnit builds a new test-class instance per test method, so each test prints only its own
     * skips. Being a set, repeated reasons are listed once, in first-seen order.
     */
    private final Set<String> mSkipped = new LinkedHashSet<>();

    @Before
    public void setUp() {
        // setup() takes the activity through create, start and resume, so it has a theme and
        // resources to inflate with.
        mActivity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
    }

    @Test
    public void layoutsHoldTheViewsTheCodeLooksUp() throws Exception {
        List<String> failures = new ArrayList<>();
        for (String[] row : LAYOUTS) {
            // Passing the pairs makes a missing class named only in the pairs skip the whole row
            // too.
            View root = inflate(row[0], row[1]);
            if (root == null) {
                continue;
            }
            for (String pair : row[1].split(" ")) {
                // An empty spec such as activity_intelligent splits into one empty string, so that
                // row checks only that the layout inflates.
                if (pair.isEmpty()) {
                    continue;
                }
                // id() still fails the test when the name is not an id resource anywhere in the
                // app, so an absent view must still have a declared id.
                if (pair.startsWith("!")) {
                    if (root.findViewById(id(pair.substring(1))) != null) {
                        failures.add(row[0] + ": " + pair + " present");
                    }
                    continue;
                }
                // For example, "gender_alien/gender_alien_image:ImageView" gives the path
                // "gender_alien/gender_alien_image" and the type "ImageView".
                String[] idType = pair.split(":");
                View view = root;
                // Each step searches inside the view found by the previous one. "." keeps the
                // current view, so ".:LinearLayout" checks the root itself, and once a step finds
                // nothing the view stays null.
                for (String id : idType[0].split("/")) {
                    view = ".".equals(id) || view == null ? view : view.findViewById(id(id));
                }
                // inflate has already loaded every type in the pairs, so type() is non-null here.
                // isInstance accepts subclasses, so "View" passes any view.
                if (view == null || !type(idType[1]).isInstance(view)) {
                    // The message reads, for example, "item_guide: guide_title is
                    // android.widget.ImageView", or "missing" when the lookup found nothing.
                    failures.add(row[0] + ": " + idType[0] + " is " + (view == null ? "missing" : view.getClass().getName()));
                }
            }
        }
        // Skips are printed, not failed, so a build without some view classes still passes while
        // showing what went unchecked.
        System.out.println("LayoutsTest skipped (view classes not in the build): " + mSkipped);
        // The list itself is the failure message, so one run reports every mismatch.
        assertTrue(failures.toString(), failures.isEmpty());
    }

    @Test
    public void layoutsStartInTheStateTheCodeExpects() throws Exception {
        View root;
        // An empty spec means only the layout's own dotted tags decide whether it is skipped.
        if ((root = inflate("activity_location", "")) != null) {
            assertFalse(root.findViewById(id("location_button")).isEnabled());
        }
        // Only the type after the colon is used by inflate, so this pair only ties skipping to
        // whether VerifyView loads.
        if ((root = inflate("activity_verify", "verify_view:v.VerifyView")) != null) {
            assertEquals(View.GONE, root.findViewById(id("verify_account_err_layout")).getVisibility());
            // TimeoutTextView keeps the text before the first space as its countdown prefix.
            assertFalse(mActivity.getString(R.string.layout_verify_resend).contains(" "));
        }
        // Parsed as integers when the screen pauses or steps on.
        for (String[] number : new String[][]{{"activity_weight", "weight_value", "v.WeightScale"},
                {"activity_changeweight", "weight_value", "v.WeightScale"},
                {"activity_height", "height_value", "v.HeightRuler"},
                {"activity_changeheight", "height_value", "v.HeightRuler"}}) {
            // inflate uses only the part after the colon, so the id before it is never looked up.
            // This just skips the layout when its ruler or scale class is absent.
            if ((root = inflate(number[0], "x:" + number[2])) != null) {
                // parseInt throws NumberFormatException on empty or non-numeric starting text,
                // which fails the test; text such as "60" passes.
                Integer.parseInt(((TextView) root.findViewById(id(number[1]))).getText().toString());
            }
        }
        if ((root = inflate("popup_connwindow", "conn_scrolltext:v.ScrollText")) != null) {
            // The id is the assertion message, so a failure names the button that is visible.
            for (String debug : new String[]{"button_succ", "button_fail", "button_conn"}) {
                assertEquals(debug, View.GONE, root.findViewById(id(debug)).getVisibility());
            }
        }
        if ((root = inflate("activity_language", "")) != null) {
            assertEquals(View.GONE, root.findViewById(id("lang_text")).getVisibility());
        }
        if ((root = inflate("view_lock", "")) != null) {
            // Only an animation-list background inflates to an AnimationDrawable.
            assertTrue(root.findViewById(id("lock_anim")).getBackground() instanceof AnimationDrawable);
        }
        // MusicAdapter sets the description, name and song count of an online card.
        if ((root = inflate("item_musicchannel", "music_channel:v.MusicChannelView")) != null) {
            View card = root.findViewById(id("music_channel"));
            // The class is named only by string, so its setters are called through reflection. A
            // missing or renamed setter throws NoSuchMethodException and fails the test;
            // setSongsNum must take a primitive int to match int.class.
            card.getClass().getMethod("setDescription", String.class).invoke(card, "d");
            card.getClass().getMethod("setName", String.class).invoke(card, "n");
            card.getClass().getMethod("setSongsNum", int.class).invoke(card, 3);
            card.getClass().getMethod("setAvaliable", boolean.class).invoke(card, false);
        }
    }

    @Test
    public void onClickHandlersExistInTheirActivities() throws IOException {
        List<String> failures = new ArrayList<>();
        for (String[] row : LAYOUTS) {
            // The XML is scanned for every LAYOUTS row, even a row whose view classes are absent.
            // A missing file throws NoSuchFileException and fails the test.
            Matcher matcher = ON_CLICK.matcher(source(row[0]));
            String activities = null;
            for (String[] handler : HANDLERS) {
                // The last HANDLERS row for the layout wins; with one row per layout, that is its
                // only row.
                activities = handler[0].equals(row[0]) ? handler[1] : activities;
            }
            while (matcher.find()) {
                // An onClick in a layout that has no HANDLERS row counts as a failure, not a skip.
                if (activities == null) {
                    failures.add(row[0] + ": " + matcher.group(1) + " has no activity");
                    continue;
                }
                // A handler may sit on a view that the other activities of the layout hide, so
                // one activity of the layout declaring it is enough.
                boolean found = false;
                boolean loaded = false;
                for (String name : activities.split(" ")) {
                    // Names are relative to the app package, so "activity.LoginActivity" loads
                    // cn.allenex.naptime.activity.LoginActivity.
                    Class<?> activity = load("cn.allenex.naptime." + name);
                    loaded |= activity != null;
                    try {
                        // getMethod finds only public methods, inherited ones included, and the
                        // method must take exactly one View. It throws rather than returning null
                        // when no such method exists.
                        found |= activity != null && activity.getMethod(matcher.group(1), View.class) != null;
                    } catch (NoSuchMethodException e) {
                        // looked up in the next activity
                    }
                }
                // When none of the listed activities load, the handler cannot be checked, and the
                // layout is recorded once as skipped however many handlers it has.
                if (!loaded) {
                    mSkipped.add(row[0] + " handlers");
                } else if (!found) {
                    failures.add(row[0] + ": no public void " + matcher.group(1) + "(View)");
                }
            }
        }
        System.out.println("LayoutsTest handlers skipped (activities not in the build): " + mSkipped);
        assertTrue(failures.toString(), failures.isEmpty());
    }

    /** Inflates the layout, or returns null when a view class it or the pairs name is not in the build. */
    private View inflate(String layout, String pairs) throws IOException {
        // Keeps first-seen order, so the class reported as missing is the first missing one in the
        // file.
        Set<String> classes = new LinkedHashSet<>();
        Matcher matcher = TAG.matcher(source(layout));
        while (matcher.find()) {
            classes.add(matcher.group(1));
        }
        // Pairs without a colon, such as "!id" or the empty spec, add no class.
        for (String pair : pairs.split(" ")) {
            if (pair.contains(":")) {
                classes.add(typeName(pair.split(":")[1]));
            }
        }
        for (String name : classes) {
            // Stops at the first class that fails to load, and records just that one.
            if (load(name) == null) {
                mSkipped.add(layout + " (" + name + ")");
                return null;
            }
        }
        // getIdentifier returns 0 when no layout has this name, and the assertion then fails with
        // the layout name.
        int id = mActivity.getResources().getIdentifier(layout, "layout", mActivity.getPackageName());
        assertTrue(layout, id != 0);
        // Giving a parent while not attaching lets the root's layout_ attributes resolve without
        // adding it to any view.
        View root = LayoutInflater.from(mActivity).inflate(id, new FrameLayout(mActivity), false);
        assertNotNull(layout, root);
        return root;
    }

    private int id(String name) {
        int id = mActivity.getResources().getIdentifier(name, "id", mActivity.getPackageName());
        // fail throws an AssertionError, so an id of 0 is never returned.
        if (id == 0) {
            fail("no id " + name);
        }
        return id;
    }

    /**
     * Returns null when the class is absent, but callers pass only types that inflate has already
     * loaded.
     */
    private static Class<?> type(String name) {
        return load(typeName(name));
    }

    private static String typeName(String name) {
        // For example, "Toolbar" maps to "android.support.v7.widget.Toolbar", "v.ScrollText" to
        // "cn.allenex.naptime.view.ScrollText" and "Button" to "android.widget.Button". A dotted
        // name passes through unchanged.
        switch (name) {
            case "View":
                return "android.view.View";
            case "Toolbar":
                return "android.support.v7.widget.Toolbar";
            case "RecyclerView":
                return "android.support.v7.widget.RecyclerView";
            case "ViewPager":
                return "android.support.v4.view.ViewPager";
            case "Lottie":
                return "com.airbnb.lottie.LottieAnimationView";
            default:
                if (name.startsWith("v.")) {
                    return "cn.allenex.naptime.view." + name.substring(2);
                }
                return name.contains(".") ? name : "android.widget." + name;
        }
    }

    private static Class<?> load(String name) {
        try {
            // forName also initialises the class. NoClassDefFoundError covers a class that exists
            // but depends on one that does not.
            return Class.forName(name);
        } catch (ClassNotFoundException | NoClassDefFoundError e) {
            return null;
        }
    }

    private static String source(String layout) throws IOException {
        // The relative path resolves against the working directory, which must be the module root
        // holding src.
        return new String(Files.readAllBytes(Paths.get("src/main/res/layout", layout + ".xml")), StandardCharsets.UTF_8);
    }
}
