/*
 * Drives the MediaManager singleton against Robolectric's MediaPlayer shadow and checks two
 * things: which data source ends up on the music player, and what plays after a song under each
 * music-order setting. setUp clears the singleton, records every player the manager creates, and
 * makes every source last one second, so advancing the main looper's clock can run a song to its
 * end. tearDown clears the singleton again. sourceOf loads a single song, skips to it and reads
 * back the source the shadow was given, while idle advances the main looper by a set number of
 * milliseconds.
 */
package cn.allenex.naptime.player;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import cn.allenex.naptime.R;
import cn.allenex.naptime.file.FileUtil;
import cn.allenex.naptime.http.CacheProxyServer;
import cn.allenex.naptime.model.Music;
import cn.allenex.naptime.setting.SettingManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Which source MediaManager gives the music player, and what follows a song by the music-order
 * setting.
 */
@RunWith(RobolectricTestRunner.class)
public class MediaManagerTest {
    /**
     * Filled by the shadow's create listener in the order the manager constructs its players;
     * setUp takes the first one as the music player.
     */
    private final List<MediaPlayer> mPlayers = new ArrayList<>();
    private Context mContext;
    private MediaManager mManager;
    private MediaPlayer mMusicPlayer;

    @Before
    public void setUp() {
        mContext = RuntimeEnvironment.getApplication();
        // Every source plays for one second.
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        // Must be set before getInstance, because the players are made while the manager is built;
        // otherwise the list stays empty and get(0) fails.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> mPlayers.add(player));
        // Clearing the static instance makes getInstance build a new manager, and so new players,
        // for this test; a manager left from an earlier test would not fire the create listener.
        ReflectionHelpers.setStaticField(MediaManager.class, "mInstance", null);
        mManager = MediaManager.getInstance(mContext);
        // Created in this order: music, noise, alarm.
        mMusicPlayer = mPlayers.get(0);
    }

    @After
    public void tearDown() {
        // The next test's MediaManager gets that test's context.
        ReflectionHelpers.setStaticField(MediaManager.class, "mInstance", null);
    }

    /**
     * A resource URI and a local path go to the player as they are; an http URL goes through the
     * cache proxy's URL until a file named by UrlHelper.getFileName exists in the music directory,
     * after which that file's URI is used instead.
     */
    @Test
    public void playsResourcesAndFilesAsTheyAreAndRemoteMusicFromItsCopyOrThroughTheProxy() throws Exception {
        String resource = "android.resource://" + mContext.getPackageName() + "/" + R.raw.ghost;
        assertEquals(DataSource.toDataSource(mContext, Uri.parse(resource)), sourceOf(resource));
        String file = "/storage/emulated/0/Music/song.mp3";
        assertEquals(DataSource.toDataSource(file), sourceOf(file));

        String url = "http://music.example/channel/song.mp3";
        // Checked before the copy exists, so the proxy URL is the source chosen.
        assertEquals(DataSource.toDataSource(CacheProxyServer.getInstance().getProxy().getProxyUrl(url)), sourceOf(url));
        File copy = new File(FileUtil.getMusicDir(), UrlHelper.getFileName(url));
        // mkdirs creates the music directory if needed; createNewFile then fails the assert if a
        // file of that name was already there.
        copy.getParentFile().mkdirs();
        assertTrue(copy.createNewFile());
        assertEquals(DataSource.toDataSource(copy.toURI().toString()), sourceOf(url));
    }

    /**
     * With music order on, a one-second song is followed by the next in the list; with it off, the
     * player loops the same song.
     */
    @Test
    public void inOrderASongIsFollowedByTheNextOtherwiseItLoops() {
        Music first = new Music(1, "first", "/storage/music/first.mp3");
        Music second = new Music(2, "second", "/storage/music/second.mp3");

        SettingManager.getInstance().setMusicOrder(true);
        MusicProvider.getInstance().setMusics(Arrays.asList(first, second));
        mManager.play();
        // Half a second in, the first song is still playing; the next second passes its one-second
        // end, so completion has moved the player to the second song.
        idle(500);
        assertTrue(mMusicPlayer.isPlaying());
        assertFalse(mMusicPlayer.isLooping());
        assertEquals(DataSource.toDataSource(first.getPath()), shadowOf(mMusicPlayer).getDataSource());
        idle(1000);
        assertEquals(DataSource.toDataSource(second.getPath()), shadowOf(mMusicPlayer).getDataSource());

        SettingManager.getInstance().setMusicOrder(false);
        MusicProvider.getInstance().setMusics(Arrays.asList(first, second));
        mManager.next();
        // Three seconds is three times the song's length, so a non-looping player would have moved
        // on while a looping one is still on the first song.
        idle(3000);
        assertTrue(mMusicPlayer.isLooping());
        assertEquals(DataSource.toDataSource(first.getPath()), shadowOf(mMusicPlayer).getDataSource());
    }

    /**
     * Loads one song with the given path, skips to it and returns the music player's data source
     * as the shadow reports it, read straight after next with no idling of the looper.
     */
    private DataSource sourceOf(String path) {
        MusicProvider.getInstance().setMusic(new Music(1, "music", path));
        mManager.next();
        return shadowOf(mMusicPlayer).getDataSource();
    }

    /**
     * Advances Robolectric's main-looper clock and runs every message and delayed task that falls
     * due in that time, such as the player's completion.
     */
    private void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }
}
