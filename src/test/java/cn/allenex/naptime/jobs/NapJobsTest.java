/*
 * Drives the Nap page under Robolectric the way a user would, starting each job from Home or from
 * a screen built directly, with the server, the signed-in user and the bound MusicService that
 * NapScreens.setUp prepares before every test. Tests move from screen to screen by reading the
 * intent the current activity started and building that activity from it (next), and tap views by
 * id, by their text (tap) or by clicking a link span directly. Results are checked in four places:
 * the SettingManager singleton, MediaManager's players (read by reflection through player), the
 * shadow AlarmManager, and the views themselves. Steps that wait on a server answer or on posted
 * work go through Net.idleUntil with the condition that shows the step has finished.
 */
package cn.allenex.naptime.jobs;

import static cn.allenex.naptime.http.Net.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.media.AudioManager;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.app.AlertDialog;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.TimePicker;

import cn.allenex.naptime.R;
import cn.allenex.naptime.activity.AlarmActivity;
import cn.allenex.naptime.activity.ClockActivity;
import cn.allenex.naptime.activity.HomeActivity;
import cn.allenex.naptime.activity.IntelligentDescriptionActivity;
import cn.allenex.naptime.activity.LikeActivity;
import cn.allenex.naptime.activity.LocalMusicActivity;
import cn.allenex.naptime.activity.MusicActivity;
import cn.allenex.naptime.activity.MusicSelectActivity;
import cn.allenex.naptime.activity.NoiseActivity;
import cn.allenex.naptime.activity.OTGActivity;
import cn.allenex.naptime.activity.RelaxActivity;
import cn.allenex.naptime.activity.RelaxNoiseActivity;
import cn.allenex.naptime.activity.SeahorseActivity;
import cn.allenex.naptime.activity.SongsActivity;
import cn.allenex.naptime.activity.WebActivity;
import cn.allenex.naptime.alarm.AlarmReceiver;
import cn.allenex.naptime.alarm.NapAlarmReceiver;
import cn.allenex.naptime.device.Headband;
import cn.allenex.naptime.device.HeadbandConnection;
import cn.allenex.naptime.http.Net;
import cn.allenex.naptime.model.Music;
import cn.allenex.naptime.model.MusicChannel;
import cn.allenex.naptime.persistence.MusicLikeDao;
import cn.allenex.naptime.player.MusicProvider;
import cn.allenex.naptime.player.MusicService;
import cn.allenex.naptime.player.NoiseProvider;
import cn.allenex.naptime.setting.SettingManager;
import cn.allenex.naptime.utils.AlarmUtil;
import cn.allenex.naptime.view.ConnPopupWindow;
import cn.allenex.naptime.view.ScrollText;

import com.allenex.hardware.hardware.UsbConnManager;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Request;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Map;
import java.util.SimpleTimeZone;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

/**
 * The Nap page's jobs, each from where the user starts it: Home, connecting the headband, the
 * alarms, the music channel, white noise and the small screens.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = HeadbandConnection.class)
public class NapJobsTest extends NapScreens {

    @Test
    public void homeOffersTheNewVersionGuidesItsPagesAndExitsOnTheSecondBack() throws Exception {
        // home() sets the activity up and then idles the main looper, so Home's posted start-up
        // work has already run when the test begins.
        ActivityController<HomeActivity> homeScreen = home();
        HomeActivity home = homeScreen.get();
        // the app (1.6.4) is older than the server's newest: an update is suggested
        idleUntil(() -> ShadowDialog.getLatestDialog() != null);
        // The dialog is the support AlertDialog, so its title is found under appcompat's
        // alertTitle id and not under the framework's id.
        AlertDialog update = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Naptime 1.7.1", ((TextView) update.findViewById(android.support.v7.appcompat.R.id.alertTitle)).getText());
        // The negative button declines the update; the looper is idled afterwards so the dismissal
        // has run before isShowing is checked.
        update.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(update.isShowing());

        // first use of the Nap page: the help page, then two covers, the second over the Me page
        ViewPager pager = home.findViewById(R.id.home_viewpager);
        ViewGroup layout = home.findViewById(R.id.home_layout);
        // Tapping the help link has two effects: the link hides itself and WebActivity is started
        // for a result.
        View guide = nap(home).findViewById(R.id.nap_how_to_use);
        guide.performClick();
        assertEquals(View.GONE, guide.getVisibility());
        Intent help = shadowOf(home).getNextStartedActivityForResult().intent;
        assertEquals(WebActivity.class.getName(), help.getComponent().getClassName());
        // Handing back result code 0 with no data is what brings up the first cover, the view that
        // is then read as the last child of home_layout.
        shadowOf(home).receiveResult(help, 0, null);
        // The cover is the top-most child of home_layout, and the same View object is reused by
        // each later step of the guide.
        View cover = layout.getChildAt(layout.getChildCount() - 1);
        cover.performClick();
        // The first tap on the cover turns the pager to item 2, and the second tap detaches the
        // cover, which indexOfChild then reports as -1.
        assertEquals(2, pager.getCurrentItem());
        cover.performClick();
        assertEquals(-1, layout.indexOfChild(cover));

        // the tab bar turns the pages; the Data page shows its guide once, in two steps
        ViewGroup tabs = home.findViewById(R.id.home_menulayout);
        // Tab index 1 maps to pager item 1, and the first visit sets the isGuideData flag and
        // attaches the same cover object again.
        tabs.getChildAt(1).performClick();
        assertEquals(1, pager.getCurrentItem());
        assertTrue(SettingManager.getInstance().isGuideData());
        assertTrue(layout.indexOfChild(cover) >= 0);
        cover.performClick();
        // After the first tap the cover is removed and comes back with the guide's second step, so
        // the test waits for it to be re-attached before tapping it again.
        idleUntil(() -> layout.indexOfChild(cover) >= 0);
        cover.performClick();
        assertEquals(-1, layout.indexOfChild(cover));
        tabs.getChildAt(0).performClick();
        assertEquals(0, pager.getCurrentItem());

        // brought forward with neither extra (the launcher while signed in): the pages stay
        homeScreen.newIntent(new Intent(mApp, HomeActivity.class));
        // The pager is looked up again rather than reused, so the check on its three pages would
        // also catch a pager that the new intent replaced.
        assertEquals(3, ((ViewPager) home.findViewById(R.id.home_viewpager)).getAdapter().getCount());

        // The first back press only shows the sign_out_description toast; the activity finishes on
        // the second press.
        home.onBackPressed();
        assertEquals(home.getString(R.string.sign_out_description), ShadowToast.getTextOfLatestToast());
        assertFalse(home.isFinishing());
        home.onBackPressed();
        assertTrue(home.isFinishing());
    }

    @Test
    public void headbandPluggedInWhileThePopupAsksForItConnects() throws Exception {
        HomeActivity home = home().get();
        View nap = nap(home);
        // With no headband connected, the start button opens the ConnPopupWindow instead of the
        // nap; the popup is read as the app's latest popup window.
        nap.findViewById(R.id.nap_start).performClick();
        ConnPopupWindow popup = (ConnPopupWindow) shadowOf(mApp).getLatestPopupWindow();
        assertTrue(popup.isShowing());

        // The headband is kept in the shared field so that tearDown resets UsbConnManager and
        // unplugs it, even when this test fails.
        mHeadband = new Headband(HEADBAND);
        mHeadband.plugIn();
        UsbConnManager usb = UsbConnManager.getInstance(mApp);
        // Plugging in alone leaves the state at CONN_IDEL; the connection only goes ahead once USB
        // permission is granted.
        assertEquals(UsbConnManager.CONN_IDEL, usb.getConnectedState());
        mHeadband.grantPermission();
        ScrollText state = popup.getContentView().findViewById(R.id.conn_scrolltext);
        // Child 1 of the ScrollText is the success text, so the wait ends once the popup has
        // flipped to it.
        idleUntil(() -> state.getDisplayedChild() == 1);
        assertEquals(home.getString(R.string.nap_conn_success), ((TextView) state.getCurrentView()).getText());
        assertEquals(UsbConnManager.CONN_SUCC, usb.getConnectedState());
        // A successful connection saves the headband's serial as the device id.
        assertEquals(HEADBAND, SettingManager.getInstance().getDeviceId().toString());
        // the success animation ends and the popup goes
        idleUntil(() -> {
            // Each poll moves the main looper 100 ms ahead, which runs the delayed steps of the
            // success animation until the popup dismisses itself.
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            return !popup.isShowing();
        });

        // connected, the start button opens the nap
        nap.findViewById(R.id.nap_start).performClick();
        // Now that the state is CONN_SUCC, the same button starts RelaxActivity instead of the
        // popup.
        assertEquals(RelaxActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void alarmSettingsSetASystemAlarmAndAPreviewedSound() throws Exception {
        HomeActivity home = home().get();
        nap(home).findViewById(R.id.nap_clock).performClick();
        // next checks that the intent Home started names ClockActivity before building that
        // activity from it.
        ActivityController<ClockActivity> clockScreen = next(home, ClockActivity.class);
        ClockActivity clock = clockScreen.get();

        // the smart alarm, on by default, turned off and confirmed
        Switch smart = clock.findViewById(R.id.clock_intelligent_switch);
        assertTrue(smart.isChecked());
        smart.performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertFalse(SettingManager.getInstance().getClockIntelligent());

        // the fixed alarm: on at 13:00, then 10:30 from the time picker, set in a zone where it is
        // 10:00 now so both are still to come today; only for these steps, with no answer on its
        // way, as the database's date formats keep the zone of the thread that made them
        Net.awaitAnswers();
        ShadowAlarmManager alarms = shadowOf((AlarmManager) mApp.getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm alarm;
        TimeZone zone = TimeZone.getDefault();
        try {
            long day = 24 * 3600 * 1000L;
            // Java's % keeps the sign of the dividend, so adding day and taking % again brings the
            // result into [0, day). Example: at 14:00 UTC, 36000000 − 50400000 = −14400000, which
            // becomes 72000000.
            long offset = ((10 * 3600 * 1000L - System.currentTimeMillis() % day) % day + day) % day;
            // Offsets above half a day are folded to negative ones. In the example, 72000000
            // becomes −14400000 (UTC−4), and 14:00 UTC then reads as 10:00 local.
            TimeZone.setDefault(new SimpleTimeZone((int) (offset > day / 2 ? offset - day : offset), "nap"));
            // Switching the fixed alarm on schedules it straight away at its 13:00 default.
            clock.findViewById(R.id.clock_normal_switch).performClick();
            assertEquals("13:00", text(clock, R.id.clock_normal_time));
            // Both sides are cut to whole minutes. at() reads Calendar in the zone set above, so
            // it must stay inside this try block.
            assertEquals(at(13, 0), alarms.getNextScheduledAlarm().triggerAtTime / 60000 * 60000);
            ((View) clock.findViewById(R.id.clock_normal_time).getParent()).performClick();
            PopupWindow picker = shadowOf(mApp).getLatestPopupWindow();
            TimePicker time = picker.getContentView().findViewById(R.id.timepicker);
            time.setCurrentHour(10);
            time.setCurrentMinute(30);
            picker.getContentView().findViewById(R.id.clock_confirm).performClick();
            assertEquals("10:30", text(clock, R.id.clock_normal_time));
            // A single scheduled alarm shows that confirming 10:30 replaced the 13:00 alarm
            // instead of adding a second one.
            assertEquals(1, alarms.getScheduledAlarms().size());
            alarm = alarms.getNextScheduledAlarm();
            assertEquals(at(10, 30), alarm.triggerAtTime / 60000 * 60000);
        } finally {
            // The default zone is restored even when an assertion fails, so later tests never run
            // in the "nap" zone.
            TimeZone.setDefault(zone);
        }
        // The alarm's PendingIntent is aimed at NapAlarmReceiver, which is what the final step
        // relies on when it sends the intent.
        assertEquals(NapAlarmReceiver.class.getName(),
                shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());

        // the sound: one of the 13, previewed, at the alarm volume the bar sets
        ((View) clock.findViewById(R.id.clock_name).getParent()).performClick();
        ActivityController<AlarmActivity> alarmScreen = Robolectric.buildActivity(AlarmActivity.class,
                shadowOf(clock).getNextStartedActivity()).setup();
        // List position 3 stores alarm id 3, and the looper idle lets MediaManager's alarm player
        // start the preview.
        shadowOf((ListView) alarmScreen.get().findViewById(R.id.songs_listview)).performItemClick(3);
        ShadowLooper.idleMainLooper();
        assertTrue(player("mAlarmPlayer").isPlaying());
        assertEquals(3, SettingManager.getInstance().getAlarmId());
        AudioManager audio = (AudioManager) mApp.getSystemService(Context.AUDIO_SERVICE);
        // The music stream volume is recorded first, to show later that closing the screen puts it
        // back.
        int before = audio.getStreamVolume(AudioManager.STREAM_MUSIC);
        // The drag starts at the bar's current fraction, before/max, and ends at 0.4.
        drag(alarmScreen.get().findViewById(R.id.noise_volumebar), (float) before / audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC), 0.4f);
        // The expected value is max × 0.4 cut to an int; for example, a maximum of 15 gives 6. The
        // same value must be both stored and applied to STREAM_MUSIC.
        int volume = (int) (audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC) * 0.4f);
        assertEquals(volume, SettingManager.getInstance().getAlarmVolume());
        assertEquals(volume, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        // Closing the sound screen stops the preview and restores the volume recorded before.
        alarmScreen.pause().stop().destroy();
        assertFalse(player("mAlarmPlayer").isPlaying());
        assertEquals(before, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        // Pausing and resuming makes ClockActivity read the chosen sound again, so its title shows
        // on the row.
        clockScreen.pause().resume();
        assertEquals(AlarmUtil.getAlarmById(mApp, 3).getTitle(), text(clock, R.id.clock_name));

        // the system fires the alarm: NapAlarmReceiver hands it to the nap's AlarmReceiver
        final boolean[] rang = {false};
        mApp.registerReceiver(new AlarmReceiver(() -> rang[0] = true), new IntentFilter(AlarmReceiver.ALARM_ACTION));
        // Sending the saved PendingIntent stands in for the system firing the alarm; the idle
        // delivers the broadcasts that follow.
        alarm.operation.send();
        ShadowLooper.idleMainLooper();
        assertTrue(rang[0]);
    }

    /**
     * Returns today's date at hour:minute in the current default zone, cut to the minute; for
     * example, 10:30:45.123 becomes 10:30:00.000.
     */
    private static long at(int hour, int minute) {
        Calendar time = Calendar.getInstance();
        time.set(Calendar.HOUR_OF_DAY, hour);
        time.set(Calendar.MINUTE, minute);
        return time.getTimeInMillis() / 60000 * 60000;
    }

    @Test
    public void musicChannelFromTheServerOrALocalSongFoundOnTheDevice() throws Exception {
        ActivityController<HomeActivity> homeScreen = home();
        HomeActivity home = homeScreen.get();
        nap(home).findViewById(R.id.nap_music).performClick();
        MusicSelectActivity select = next(home, MusicSelectActivity.class).get();

        GridView channels = select.findViewById(R.id.music_gridview);
        // The channel grid fills from the server's answer, so the test waits until all three
        // channels are in the adapter.
        idleUntil(() -> channels.getAdapter().getCount() == 3);
        // Position 1 is the channel named "Forest"; the love button then selects the liked-songs
        // channel, stored as id −2.
        shadowOf(channels).performItemClick(1);
        assertEquals("Forest", SettingManager.getInstance().getChannelName());
        select.findViewById(R.id.music_love).performClick();
        assertEquals(-2, SettingManager.getInstance().getChannelId());

        // a song on the device's storage, found by the MediaStore scan
        for (String[] file : new String[][]{{"ring.mp3", "Ring", "0"}, {"lullaby.mp3", "Lullaby", "1"}}) {
            ContentValues song = new ContentValues();
            song.put(MediaStore.Audio.Media.DISPLAY_NAME, file[0]);
            song.put(MediaStore.Audio.Media.TITLE, file[1]);
            song.put(MediaStore.Audio.Media.IS_MUSIC, Integer.valueOf(file[2]));
            mApp.getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, song);
        }
        // Read-storage permission is granted before the local button is tapped, so the scan can
        // run without asking for it.
        shadowOf(mApp).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        select.findViewById(R.id.music_local).performClick();
        AlertDialog choose = (AlertDialog) ShadowDialog.getLatestDialog();
        // Item 0 of the chooser dialog starts LocalMusicActivity for a result; that intent is used
        // to build the screen and later to return to it.
        shadowOf(choose.getListView()).performItemClick(0);
        Intent pick = shadowOf(select).getNextStartedActivityForResult().intent;
        ActivityController<LocalMusicActivity> local = Robolectric.buildActivity(LocalMusicActivity.class, pick).setup();
        ListView found = local.get().findViewById(R.id.lang_listview);
        // The scan sets the adapter asynchronously, so the count is only read once the adapter
        // exists.
        idleUntil(() -> found.getAdapter() != null);
        assertEquals(1, found.getAdapter().getCount());
        // Choosing the song stores its name and path and starts MediaManager's music player; the
        // looper idle lets playback begin.
        shadowOf(found).performItemClick(0);
        ShadowLooper.idleMainLooper();
        assertEquals("Lullaby", SettingManager.getInstance().getLocalMusicName());
        assertTrue(SettingManager.getInstance().getLocalMusicPath().endsWith(".mp3"));
        assertTrue(player("mMusicPlayer").isPlaying());
        local.pause().stop().destroy();
        // Even with result code 0 and no data, the select screen shows the local song's name and
        // check mark, and the channel id becomes −4.
        shadowOf(select).receiveResult(pick, 0, null);
        assertEquals("Lullaby", text(select, R.id.music_local_name));
        assertEquals(View.VISIBLE, select.findViewById(R.id.music_local_checked).getVisibility());
        assertEquals(-4, SettingManager.getInstance().getChannelId());

        // The Seahorse link has no id, so it is found by its text; next confirms SeahorseActivity
        // was started.
        tap(select, R.string.layout_music_seahorse);
        next(select, SeahorseActivity.class);
        // Pausing and resuming Home makes the Nap page refresh its music label to the generic
        // "local music" string.
        homeScreen.pause().resume();
        assertEquals(home.getString(R.string.music_local), text(nap(home), R.id.music_name));
    }

    @Test
    public void aChannelCardShownAgainForAnotherChannelLoadsThatChannelsImage() throws Exception {
        HomeActivity home = home().get();
        nap(home).findViewById(R.id.nap_music).performClick();
        MusicSelectActivity select = next(home, MusicSelectActivity.class).get();
        GridView channels = select.findViewById(R.id.music_gridview);
        // The test also waits for the first child to be laid out, so that a real card view exists
        // to recycle.
        idleUntil(() -> channels.getAdapter().getCount() == 3 && channels.getChildAt(0) != null);
        MusicChannel first = (MusicChannel) channels.getAdapter().getItem(0);
        MusicChannel third = (MusicChannel) channels.getAdapter().getItem(2);
        // Equal availability keeps the two cards alike apart from their image, so only the image
        // request tells them apart.
        assertEquals(first.isAvailable(), third.isAvailable());
        // scrolled: the first card's view comes back for the third channel
        View card = channels.getAdapter().getView(2, channels.getChildAt(0), channels).findViewById(R.id.music_channel);
        // Picasso's private targetToAction map is keyed by target view; the card's pending load
        // must now request the third channel's image URL.
        Map<Object, ?> loads = ReflectionHelpers.getField(Picasso.with(select), "targetToAction");
        Object load = loads.get(card);
        assertTrue(load != null);
        assertEquals(third.getImageUrl(), ((Request) ReflectionHelpers.callInstanceMethod(load, "getRequest")).uri.toString());
    }

    @Test
    public void whiteNoiseChosenOnAndLoudPlaysWithTheMusic() throws Exception {
        ActivityController<HomeActivity> homeScreen = home();
        HomeActivity home = homeScreen.get();
        nap(home).findViewById(R.id.nap_whitenoise).performClick();
        ActivityController<NoiseActivity> noiseScreen = Robolectric.buildActivity(NoiseActivity.class,
                shadowOf(home).getNextStartedActivity()).setup();
        NoiseActivity noise = noiseScreen.get();
        Switch on = noise.findViewById(R.id.noise_switch);
        ListView list = noise.findViewById(R.id.noise_listview);
        // The switch starts on, so the first click hides the list (INVISIBLE) and the second click
        // shows it again with its four noises.
        on.performClick();
        assertEquals(View.INVISIBLE, list.getVisibility());
        on.performClick();
        assertEquals(View.VISIBLE, list.getVisibility());
        assertEquals(4, list.getAdapter().getCount());

        // Position 2 stores noise id 2 and starts MediaManager's noise player; Home later shows
        // this choice as the rain noise.
        shadowOf(list).performItemClick(2);
        ShadowLooper.idleMainLooper();
        assertEquals(2, SettingManager.getInstance().getNoiseId());
        assertTrue(player("mNoisePlayer").isPlaying());
        // The drag starts at the stored noise volume; the 0.01 tolerance allows for the pixel
        // rounding in the touch positions.
        drag(noise.findViewById(R.id.noise_volumebar), SettingManager.getInstance().getNoiseVolume(), 0.25f);
        assertEquals(0.25f, SettingManager.getInstance().getNoiseVolume(), 0.01f);
        // the play button plays the music with the noise
        noise.findViewById(R.id.noise_button).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(player("mMusicPlayer").isPlaying());
        assertTrue(player("mNoisePlayer").isPlaying());
        // Closing the noise screen stops the noise player; pausing and resuming Home then shows
        // the chosen noise's name.
        noiseScreen.pause().stop().destroy();
        assertFalse(player("mNoisePlayer").isPlaying());
        homeScreen.pause().resume();
        assertEquals(home.getString(R.string.noise_rain), text(nap(home), R.id.noise_name));

        // during a nap (RelaxActivity.onNoise): the switch stops and plays the chosen noise
        RelaxNoiseActivity relax = Robolectric.buildActivity(RelaxNoiseActivity.class,
                new Intent(mApp, RelaxNoiseActivity.class)).setup().get();
        Switch relaxOn = relax.findViewById(R.id.noise_switch);
        relaxOn.performClick();
        assertFalse(SettingManager.getInstance().getNoiseState());
        relaxOn.performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(home.getString(R.string.noise_rain), NoiseProvider.getInstance().getCurNoise().getTitle());
        assertTrue(player("mNoisePlayer").isPlaying());
    }

    @Test
    public void musicScreensWithoutTheirServiceCloseAndLetItGo() throws Exception {
        // the service gone (as when its process stops) or not yet connected: a tap does nothing
        // and each screen still closes, unbinding
        new MusicLikeDao(mApp).create(new Music(2, "Ocean 2", "http://127.0.0.1/files/music/2.wav"));
        ActivityController<LikeActivity> likes = Robolectric.buildActivity(LikeActivity.class).setup();
        disconnect(likes.get());
        ((RecyclerView) likes.get().findViewById(R.id.songs_recyclerview)).getChildAt(0).performClick();
        likes.pause().stop().destroy();
        // Each of these screens is set up, loses its service and is then destroyed; destroying
        // must not fail even though the connection is gone.
        for (Class<? extends Activity> screen : Arrays.asList(AlarmActivity.class, NoiseActivity.class, SongsActivity.class)) {
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(screen).setup();
            disconnect(controller.get());
            controller.pause().stop().destroy();
        }
        // the test player lets go of the service when it closes
        int bound = shadowOf(mApp).getBoundServiceConnections().size();
        Robolectric.buildActivity(MusicActivity.class).setup().pause().stop().destroy();
        assertEquals(bound, shadowOf(mApp).getBoundServiceConnections().size());
    }

    /**
     * Calls the screen's private mConnection with MusicService's component name, as the system
     * does when the bound service goes away.
     */
    private void disconnect(Activity screen) {
        ServiceConnection connection = ReflectionHelpers.getField(screen, "mConnection");
        connection.onServiceDisconnected(new ComponentName(mApp, MusicService.class));
    }

    @Test
    public void smallScreensOpenFromTheirLinksAndTheTestPlayerPlays() throws Exception {
        // the smart alarm's "learn more" link
        ClockActivity clock = Robolectric.buildActivity(ClockActivity.class).setup().get();
        TextView description = clock.findViewById(R.id.clock_intelligent_description);
        ((Spanned) description.getText()).getSpans(0, description.length(), ClickableSpan.class)[0].onClick(description);
        IntelligentDescriptionActivity intelligent = next(clock, IntelligentDescriptionActivity.class).get();
        // The close link has no id and is tapped by its text; tapping it finishes
        // IntelligentDescriptionActivity.
        tap(intelligent, R.string.layout_close);
        assertTrue(intelligent.isFinishing());

        // the connection popup's help on OTG cables
        HomeActivity home = home().get();
        nap(home).findViewById(R.id.nap_start).performClick();
        // With no headband connected, the start button shows the connection popup; its description
        // text holds the OTG help link as a span.
        TextView help = shadowOf(mApp).getLatestPopupWindow().getContentView().findViewById(R.id.conn_dis_description);
        ((Spanned) help.getText()).getSpans(0, help.length(), ClickableSpan.class)[0].onClick(help);
        OTGActivity otg = next(home, OTGActivity.class).get();
        tap(otg, R.string.layout_otg_models);
        // The "models" link opens a page whose url extra ends in index_cn.html.
        assertTrue(shadowOf(otg).getNextStartedActivity().getStringExtra("url").endsWith("index_cn.html"));

        // the test player, started by name
        MusicActivity music = Robolectric.buildActivity(MusicActivity.class).setup().get();
        tap(music, R.string.layout_play);
        assertTrue(player("mMusicPlayer").isPlaying());
        music.findViewById(R.id.music_liked).performClick();
        assertTrue(MusicProvider.getInstance().getCurMusic().isLiked());
    }
}
