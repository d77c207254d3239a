/*
 * Drives three separate MediaPlayer instances, one each for the music playlist, a background noise
 * and an alarm, inside a lazily created singleton. Music tracks come from MusicProvider, and the
 * noise and alarm sounds come from NoiseProvider and AlarmProvider, so callers set those providers
 * first and then call the matching play method. Each play method resets its player, picks a data
 * source from the item's path and starts playback from an asynchronous prepare callback. Two
 * Visualizer objects, one per music and noise session, pass FFT bytes to listeners when
 * RECORD_AUDIO is granted.
 */
package cn.allenex.naptime.player;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.audiofx.Visualizer;
import android.net.Uri;
import android.support.v4.app.ActivityCompat;

import cn.allenex.naptime.model.Music;
import cn.allenex.naptime.model.Noise;
import cn.allenex.naptime.setting.SettingManager;

import java.io.IOException;

public class MediaManager {
    private static MediaManager mInstance;
    /**
     * Context from the first getInstance call; it resolves android.resource URIs and is used for
     * the permission check, and contexts passed on later calls are ignored.
     */
    private Context mService;
    private MusicProvider mMusicProvider;
    private NoiseProvider mNoiseProvider;

    private MediaPlayer mMusicPlayer;
    private MediaPlayer mNoisePlayer;
    private MediaPlayer mAlarmPlayer;
    /**
     * Set only when the music player is paused; play reads it to choose between resuming the
     * paused track and loading the next one.
     */
    private boolean mIsMusicPaused = false;
    private boolean mIsNoisePaused = false;
    private Visualizer mMusicVisualizer;
    private Visualizer mNoiseVisualizer;

    private OnDurationListener mOnDurationListener;
    private AlarmProvider mAlarmProvider;
    /**
     * Set by stop so that a prepare still running from playMusic does not start playback when it
     * finishes; playMusic clears it before each new prepare.
     */
    private boolean mIsMusicStop = false;

    private MediaManager(Context context) {
        mService = context;
        mMusicProvider = MusicProvider.getInstance();
        mNoiseProvider = NoiseProvider.getInstance();
        mAlarmProvider = AlarmProvider.getInstance();
        mMusicPlayer = new MediaPlayer();
        mNoisePlayer = new MediaPlayer();
        mAlarmPlayer = new MediaPlayer();
        // Visualizer needs the RECORD_AUDIO permission, so without it both fields stay null until
        // a data listener setter finds the permission granted.
        if (isHasRecordAudioPermission()) {
            mMusicVisualizer = new Visualizer(mMusicPlayer.getAudioSessionId());
            mNoiseVisualizer = new Visualizer(mNoisePlayer.getAudioSessionId());
        }
        // The noise player starts at 30 percent on both channels, on MediaPlayer's 0.0 to 1.0
        // scale.
        setVolumeNoise(0.3f);
    }

    public static MediaManager getInstance(Context context) {
        if (mInstance == null) {
            synchronized (MediaManager.class) {
                if (mInstance == null) {
                    mInstance = new MediaManager(context);
                }
            }
        }
        return mInstance;
    }

    /**
     * A null track does nothing. An android.resource path is resolved through the context, a path
     * containing storage is read as a local file, and anything else goes through UrlHelper.getUrl,
     * which returns a saved copy or a caching proxy URL.
     */
    private void playMusic(final Music music) {
        if (music != null) {
            // Read once and captured by the completion listener, so a change to the setting
            // applies from the next track loaded.
            final boolean isOrder = SettingManager.getInstance().isMusicOrder();
            try {
                mMusicPlayer.reset();
                mMusicPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                // In order mode the track plays once and completion moves to the next one;
                // otherwise the track loops, and a looping MediaPlayer does not report completion.
                if (!isOrder) {
                    mMusicPlayer.setLooping(true);
                }
                if (music.getPath().contains("android.resource")) {
                    mMusicPlayer.setDataSource(mService, Uri.parse(music.getPath()));
                } else if(music.getPath().contains("storage")){
                    mMusicPlayer.setDataSource(music.getPath());
                } else {
                    mMusicPlayer.setDataSource(UrlHelper.getUrl(music));
                }
                mIsMusicStop = false;
                mMusicPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                    @Override
                    public void onPrepared(MediaPlayer mp) {
                        // Skips the start when stop came during preparation. The duration is
                        // reported in whole seconds: 215400 ms becomes 215.
                        if (!mIsMusicStop) {
                            mMusicPlayer.start();
                            if (mOnDurationListener != null) {
                                mOnDurationListener.onDuration(getDuration() / 1000);
                            }
                        }
                    }
                });
                mMusicPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mp) {
                        if (isOrder) {
                            next();
                        }
                    }
                });
                try {
                    // Returns at once; onPrepared above does the actual start, and an
                    // IllegalStateException here is only printed.
                    mMusicPlayer.prepareAsync();
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                }
                mIsMusicPaused = false;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Does nothing while music is playing. After a pause it resumes the same track at its
     * position; otherwise it asks MusicProvider for the next track, which is the first item when
     * none is current yet.
     */
    public void play() {
        if (!mMusicPlayer.isPlaying()) {
            if (mIsMusicPaused) {
                mMusicPlayer.start();
                mIsMusicPaused = false;
            } else {
                playMusic(mMusicProvider.next());
            }
        }
    }

    /**
     * Pauses whichever of the music and noise players is playing and marks each as paused; the
     * alarm player keeps running.
     */
    public void pause() {
        if (mMusicPlayer != null && mMusicPlayer.isPlaying()) {
            mIsMusicPaused = true;
            mMusicPlayer.pause();
        }
        if (mNoisePlayer != null && mNoisePlayer.isPlaying()) {
            mIsNoisePaused = true;
            mNoisePlayer.pause();
        }
    }

    /**
     * Reflects only the music player; a paused noise does not make this true.
     */
    public boolean isPaused() {
        return mIsMusicPaused;
    }

    public void pauseMusic() {
        if (mMusicPlayer != null && mMusicPlayer.isPlaying()) {
            mIsMusicPaused = true;
            mMusicPlayer.pause();
        }
    }

    public void pauseNoise() {
        if (mNoisePlayer != null && mNoisePlayer.isPlaying()) {
            mIsNoisePaused = true;
            mNoisePlayer.pause();
        }
    }

    public void next() {
        playMusic(mMusicProvider.next());
    }

    public void pre() {
        playMusic(mMusicProvider.pre());
    }

    /**
     * Clears all three providers before stopping the players, so later play calls have nothing to
     * load until new items are set. MusicProvider.setMusic(null) leaves one null entry in the
     * playlist, so a following play gets null from next and playMusic returns at once.
     */
    public void stop() {
        mMusicProvider.setMusic(null);
        mNoiseProvider.setCurNoise(null);
        mAlarmProvider.setCurAlarm(null);
        mMusicPlayer.stop();
        mIsMusicStop = true;
        mIsMusicPaused = false;
        mNoisePlayer.stop();
        mAlarmPlayer.stop();
        if(mMusicVisualizer!=null){
            mMusicVisualizer.setEnabled(false);
        }
        if(mNoiseVisualizer!=null){
            mNoiseVisualizer.setEnabled(false);
        }
    }

    /**
     * The same level goes to left and right, from 0.0 for silent to 1.0 for full.
     */
    public void setVolumeMusic(float volume) {
        mMusicPlayer.setVolume(volume, volume);
    }

    public void setVolumeNoise(float volume) {
        mNoisePlayer.setVolume(volume, volume);
    }

    public void setVolumeAlarm(float volume) {
        mAlarmPlayer.setVolume(volume, volume);
    }

    /**
     * Loops the current noise until paused or stopped; the path is either an android.resource URI
     * or passed to setDataSource as is, with no proxy step. A null noise does nothing.
     */
    public void playNoise() {
        Noise noise = mNoiseProvider.getCurNoise();
        if (noise != null) {
            try {
                mNoisePlayer.reset();
                mNoisePlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                mNoisePlayer.setLooping(true);
                if (noise.getPath().contains("android.resource")) {
                    mNoisePlayer.setDataSource(mService, Uri.parse(noise.getPath()));
                } else {
                    mNoisePlayer.setDataSource(noise.getPath());
                }
                mNoisePlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                    @Override
                    public void onPrepared(MediaPlayer mp) {
                        mNoisePlayer.start();
                    }
                });
                mNoisePlayer.prepareAsync();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Like playNoise but plays once; completion clears the current noise, so a later playNoise or
     * playOnce does nothing until a new noise is set.
     */
    public void playOnce() {
        Noise noise = mNoiseProvider.getCurNoise();
        if (noise != null) {
            try {
                mNoisePlayer.reset();
                mNoisePlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                mNoisePlayer.setLooping(false);
                if (noise.getPath().contains("android.resource")) {
                    mNoisePlayer.setDataSource(mService, Uri.parse(noise.getPath()));
                } else {
                    mNoisePlayer.setDataSource(noise.getPath());
                }
                mNoisePlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                    @Override
                    public void onPrepared(MediaPlayer mp) {
                        mNoisePlayer.start();
                    }
                });
                mNoisePlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mp) {
                        mNoiseProvider.setCurNoise(null);
                    }
                });
                mNoisePlayer.prepareAsync();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    private boolean isHasRecordAudioPermission() {
        boolean isOk = false;
        int permission = ActivityCompat.checkSelfPermission(mService,
                Manifest.permission.RECORD_AUDIO);
        if (permission == PackageManager.PERMISSION_GRANTED) {
            isOk = true;
        }
        return isOk;
    }

    /**
     * Without the permission this returns silently and the listener is never called. The
     * visualizer is created here when the constructor could not create it, so a permission granted
     * later still works.
     */
    public void setOnMusicDataListener(final OnMediaDataListener listener) {
        if (isHasRecordAudioPermission()) {
            if (mMusicVisualizer == null) {
                mMusicVisualizer = new Visualizer(mMusicPlayer.getAudioSessionId());
            }
            // The capture size may only change while the Visualizer is disabled, so it is switched
            // off first and on again after the listener is set.
            mMusicVisualizer.setEnabled(false);
            try {
                // Index 1 of the range is the largest supported capture size.
                mMusicVisualizer.setCaptureSize(Visualizer.getCaptureSizeRange()[1]);
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
            // The rate is half the maximum, in the milliHertz Visualizer uses; the two flags
            // request FFT data only, so the waveform callback stays empty and each FFT byte array
            // goes to the listener.
            mMusicVisualizer.setDataCaptureListener(
                    new Visualizer.OnDataCaptureListener() {
                        @Override
                        public void onWaveFormDataCapture(Visualizer visualizer, byte[] bytes, int samplingRate) {

                        }

                        @Override
                        public void onFftDataCapture(Visualizer visualizer, byte[] bytes, int samplingRate) {
                            if (listener != null) {
                                listener.onUpdate(bytes);
                            }
                        }
                    }, Visualizer.getMaxCaptureRate() / 2, false, true);
            mMusicVisualizer.setEnabled(true);
        }
    }

    /**
     * Same setup as setOnMusicDataListener, applied to the noise player's session.
     */
    public void setOnNoiseDataListener(final OnMediaDataListener listener) {
        if (isHasRecordAudioPermission()) {
            if (mNoiseVisualizer == null) {
                mNoiseVisualizer = new Visualizer(mNoisePlayer.getAudioSessionId());
            }
            mNoiseVisualizer.setEnabled(false);
            try {
                mNoiseVisualizer.setCaptureSize(Visualizer.getCaptureSizeRange()[1]);
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
            mNoiseVisualizer.setDataCaptureListener(
                    new Visualizer.OnDataCaptureListener() {
                        @Override
                        public void onWaveFormDataCapture(Visualizer visualizer, byte[] bytes, int samplingRate) {

                        }

                        @Override
                        public void onFftDataCapture(Visualizer visualizer, byte[] bytes, int samplingRate) {
                            if (listener != null) {
                                listener.onUpdate(bytes);
                            }
                        }
                    }, Visualizer.getMaxCaptureRate() / 2, false, true);
            mNoiseVisualizer.setEnabled(true);
        }
    }

    /**
     * Loops the current alarm from AlarmProvider on its own player, independent of music and
     * noise; a null alarm does nothing.
     */
    public void playAlarm() {
        Noise noise = mAlarmProvider.getCurAlarm();
        if (noise != null) {
            try {
                mAlarmPlayer.reset();
                mAlarmPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                mAlarmPlayer.setLooping(true);
                if (noise.getPath().contains("android.resource")) {
                    mAlarmPlayer.setDataSource(mService, Uri.parse(noise.getPath()));
                } else {
                    mAlarmPlayer.setDataSource(noise.getPath());
                }
                mAlarmPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                    @Override
                    public void onPrepared(MediaPlayer mp) {
                        mAlarmPlayer.start();
                    }
                });
                try {
                    mAlarmPlayer.prepareAsync();
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Pauses only while playing; stopAlarm stops the player instead, and playAlarm's reset and
     * prepare start it again.
     */
    public void pauseAlarm() {
        if (mAlarmPlayer != null && mAlarmPlayer.isPlaying()) {
            mAlarmPlayer.pause();
        }
    }

    public void stopAlarm() {
        mAlarmPlayer.stop();
    }

    public interface OnMediaDataListener {
        void onUpdate(byte[] data);
    }

    public interface OnDurationListener {
        void onDuration(int duration);
    }

    public void setOnDurationListener(OnDurationListener listener) {
        mOnDurationListener = listener;
    }

    /**
     * Milliseconds, as MediaPlayer reports them for the prepared track.
     */
    private int getDuration() {
        return mMusicPlayer.getDuration();
    }
}
