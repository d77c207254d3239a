package cn.allenex.naptime.activity;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.TextView;

import cn.allenex.naptime.BuildConfig;
import cn.allenex.naptime.Constants.ExtraKey;
import cn.allenex.naptime.R;
import cn.allenex.naptime.alarm.AlarmReceiver;
import cn.allenex.naptime.file.FileUtil;
import cn.allenex.naptime.hardware.MyUsbMsgListener;
import cn.allenex.naptime.http.BaseCallback;
import cn.allenex.naptime.http.HttpList;
import cn.allenex.naptime.http.HttpUtils;
import cn.allenex.naptime.model.HistoryMusic;
import cn.allenex.naptime.model.Music;
import cn.allenex.naptime.model.MusicChannel;
import cn.allenex.naptime.model.Record;
import cn.allenex.naptime.persistence.MusicDownloadedDao;
import cn.allenex.naptime.persistence.MusicHistoryDao;
import cn.allenex.naptime.persistence.MusicLikeDao;
import cn.allenex.naptime.persistence.RecordDao;
import cn.allenex.naptime.persistence.UserDao;
import cn.allenex.naptime.player.AlarmProvider;
import cn.allenex.naptime.player.MediaManager;
import cn.allenex.naptime.player.MusicProvider;
import cn.allenex.naptime.player.MusicService;
import cn.allenex.naptime.player.NoiseProvider;
import cn.allenex.naptime.player.VolumeManager;
import cn.allenex.naptime.setting.SettingManager;
import cn.allenex.naptime.utils.AlarmUtil;
import cn.allenex.naptime.utils.NoiseUtil;
import cn.allenex.naptime.utils.SyncManager;
import cn.allenex.naptime.view.AlarmView;
import cn.allenex.naptime.view.ChannelPopupView;
import cn.allenex.naptime.view.CircleRelaxView;
import cn.allenex.naptime.view.StopView;
import cn.allenex.naptime.view.WearPopupView;

import com.allenex.hardware.hardware.Constants;
import com.allenex.hardware.hardware.UsbConnManager;
import com.allenex.hardware.jni.AnalyzedDataPack;
import com.allenex.hardware.jni.FinishDataPack;
import com.allenex.hardware.jni.JNI;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import okhttp3.Call;
import okhttp3.Response;

import static android.media.AudioManager.STREAM_MUSIC;

/**
 * The nap session, opened from the nap page once the headband is connected. It collects EEG,
 * analyses it window by window, plays music and noise (fading the music as sleep comes), wakes the
 * user with the fixed or the smart alarm, and on the stop swipe turns the session into a Record.
 */
public class RelaxActivity extends AppCompatActivity {

    /**
     * Record.getClockMode bits: the alarms that were on when the session started.
     */
    private static final short CLOCK_MODE_INTELLIGENT = 1;
    private static final short CLOCK_MODE_NORMAL = 2;

    private UsbConnManager mUsbConnManager;
    private MusicService mMusicService;
    private VolumeManager mVolumeManager;
    private AlarmReceiver mAlarmReceiver;

    private CircleRelaxView mCircleRelaxView;
    private AlarmView mAlarmView;
    private WearPopupView mWearPopupView;

    /**
     * The start time names the record and both of its files.
     */
    private Record mRecord;
    private int mPackCount = 0;
    private boolean isWorn = true;
    private boolean isAlarming = false;
    private boolean isStopped = false;
    /**
     * Music stream volume from before the session, written back when it ends.
     */
    private int mSavedVolume;

    /**
     * Frames arrive on the USB reader thread and the session ends on the UI thread; both use the
     * native analysis under this lock.
     */
    private final Object mLock = new Object();

    private ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            mMusicService = ((MusicService.MusicBinder) service).getService();
            // The session may have ended before the bind completed.
            if (isStopped) {
                return;
            }
            mVolumeManager = new VolumeManager(mMusicService);
            mVolumeManager.reset();
            // While the session runs, turning the screen off opens the lock screen.
            mMusicService.registerReceiver();
            initOnMediaDataListener();
            initNoise();
            loadMusic();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            mMusicService = null;
        }
    };

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_relax);

        mRecord = new Record();
        mRecord.setStartTime(new Date());
        MusicProvider.getInstance().clearHistoryMusics();

        initViews();
        initVolume();
        initAlarm();
        bindService(new Intent(this, MusicService.class), mConnection, Context.BIND_AUTO_CREATE);
        initCollection();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Leaving without the stop swipe (e.g. the system finishing the screen) ends the session
        // without a record.
        if (!isStopped) {
            endSession();
        }
        unbindService(mConnection);
    }

    /**
     * Back is ignored: the session ends only through the stop swipe or the alarm.
     */
    @Override
    public void onBackPressed() {
    }

    private void initViews() {
        mCircleRelaxView = findViewById(R.id.relax_circle);
        initChannelName();

        StopView stopView = findViewById(R.id.relax_stop);
        stopView.setOnSwipeListener(new StopView.OnSwipeListener() {
            @Override
            public void onFinish() {
                stopRelax();
            }
        });

        mAlarmView = findViewById(R.id.relax_alarm);
        // Swiping the alarm away ends the nap.
        mAlarmView.setAlarmListener(new AlarmView.OnAlarmListener() {
            @Override
            public void onEnd() {
                stopRelax();
            }
        });
    }

    private void initChannelName() {
        String name = SettingManager.getInstance().getChannelName();
        // An empty channel name falls back to the smart music label, as on the nap page.
        if (name.equals("")) {
            name = getString(R.string.music_smartmusic);
        }
        ((TextView) findViewById(R.id.relax_channel)).setText(name);
    }

    /**
     * The stored relax volume (a music stream index, -1 when never set) replaces the stream volume
     * for the session.
     */
    private void initVolume() {
        AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        mSavedVolume = audioManager.getStreamVolume(STREAM_MUSIC);
        int volume = SettingManager.getInstance().getRelaxVolume();
        if (-1 != volume) {
            audioManager.setStreamVolume(STREAM_MUSIC, volume, 0);
        }
    }

    private void saveRelaxVolume() {
        AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        SettingManager.getInstance().setRelaxVolume(audioManager.getStreamVolume(STREAM_MUSIC));
    }

    /**
     * The fixed alarm reaches this screen as NapAlarmReceiver's ALARM_ACTION broadcast.
     */
    private void initAlarm() {
        mAlarmReceiver = new AlarmReceiver(new AlarmReceiver.OnAlarmListener() {
            @Override
            public void onAlarm() {
                wakeUp();
            }
        });
        registerReceiver(mAlarmReceiver, new IntentFilter(AlarmReceiver.ALARM_ACTION));
    }

    /**
     * Replaces the nap page's listener for the session and starts the EEG stream. Every callback
     * but onCollect comes back to the UI thread.
     */
    private void initCollection() {
        // A fresh analysis for this session.
        JNI.getInstance().clear();
        mUsbConnManager = UsbConnManager.getInstance(getApplicationContext());
        mUsbConnManager.setIOListener(new MyUsbMsgListener() {
            @Override
            protected void onCollect(String data) {
                super.onCollect(data);
                onCollected(data);
            }

            @Override
            protected void onCheck(final boolean[] data) {
                super.onCheck(data);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        onWear(data[0] && data[1]);
                    }
                });
            }

            @Override
            protected void onPlayClick() {
                super.onPlayClick();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        onPlay();
                    }
                });
            }

            @Override
            protected void onPlayDoubleClick() {
                super.onPlayDoubleClick();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        onNext();
                    }
                });
            }

            // UsbConnManager has already moved the stream volume one step; it is kept as the
            // relax volume.
            @Override
            protected void onVolumeUp() {
                super.onVolumeUp();
                onManualOperated();
                saveRelaxVolume();
            }

            @Override
            protected void onVolumeDown() {
                super.onVolumeDown();
                onManualOperated();
                saveRelaxVolume();
            }
        });
        mUsbConnManager.sendCmd(Constants.MSG_CMD_COLLECTION_START);
    }

    /**
     * Runs on the USB reader thread. data holds the samples of one frame as hex: they go to the
     * raw file, and each window the analysis completes goes to the analyzed file.
     */
    private void onCollected(String data) {
        final AnalyzedDataPack pack;
        synchronized (mLock) {
            if (isStopped) {
                return;
            }
            String fileName = mRecord.getRecordFileName();
            FileUtil.writeRawFile(fileName, data);
            pack = JNI.getInstance().append(data);
            if (pack == null) {
                return;
            }
            FileUtil.writeAnalyzedFile(fileName, pack.getAnalyzedString());
            // Stored the way DataContentFragment feeds the analyzed file back, so finish() sums
            // the session as the chart later reads it.
            JNI.getInstance().appendAnalyzedData(pack.getRestStatusMoveCurrent(), pack.getSleepStatusMoveCurrent(),
                    pack.getSoundControl(), pack.getAwakenStatus());
            mPackCount++;
        }
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                onAnalyzed(pack);
            }
        });
    }

    /**
     * Sound control above 0 means the user is falling asleep: the music fades out (once). Awake
     * after that wakes the user when the smart alarm is on.
     */
    private void onAnalyzed(AnalyzedDataPack pack) {
        if (isStopped || mVolumeManager == null) {
            return;
        }
        VolumeManager.VolumeState state = mVolumeManager.getVolumeState();
        if (VolumeManager.VolumeState.IDEL == state) {
            if (pack.getSoundControl() > 0) {
                mVolumeManager.signalSleep();
            }
        } else if (1 == pack.getAwakenStatus()
                && SettingManager.getInstance().getClockIntelligent()) {
            wakeUp();
        }
    }

    /**
     * The wear guide shows when contact is lost, once per loss.
     */
    private void onWear(boolean worn) {
        if (isStopped) {
            return;
        }
        if (!worn && isWorn && (mWearPopupView == null || !mWearPopupView.isShowing())) {
            mWearPopupView = new WearPopupView(this, findViewById(R.id.relax_layout));
        }
        isWorn = worn;
    }

    private void onManualOperated() {
        synchronized (mLock) {
            JNI.getInstance().setManualOperated(1);
        }
    }

    /**
     * The headband's button: a click pauses or resumes, a double click plays the next song.
     */
    private void onPlay() {
        if (isStopped || mMusicService == null) {
            return;
        }
        onManualOperated();
        if (mMusicService.isPaused()) {
            mMusicService.playAll();
        } else {
            mMusicService.pause();
        }
    }

    private void onNext() {
        if (isStopped || mMusicService == null) {
            return;
        }
        onManualOperated();
        mMusicService.next();
        mMusicService.playNoise();
    }

    /**
     * The spectrum of the music and the noise drives the circle.
     */
    private void initOnMediaDataListener() {
        mMusicService.setOnMusicDataListener(new MediaManager.OnMediaDataListener() {
            @Override
            public void onUpdate(final byte[] data) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mCircleRelaxView.updateMusic(data);
                    }
                });
            }
        });
        mMusicService.setOnNoiseDataListener(new MediaManager.OnMediaDataListener() {
            @Override
            public void onUpdate(final byte[] data) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mCircleRelaxView.updateNoise(data);
                    }
                });
            }
        });
    }

    private void initNoise() {
        SettingManager manager = SettingManager.getInstance();
        if (manager.getNoiseState()) {
            NoiseProvider.getInstance().setCurNoise(NoiseUtil.getNoiseById(this, manager.getNoiseId()));
        } else {
            NoiseProvider.getInstance().setCurNoise(null);
        }
        mMusicService.setVolumeNoise(manager.getNoiseVolume());
        mMusicService.playNoise();
    }

    /**
     * Plays the saved channel (MusicSelectActivity's ids): -2 liked songs, -3 downloaded songs,
     * -4 the chosen local song, -1 (or none) the server's smart music, any other id a server
     * channel.
     */
    private void loadMusic() {
        SettingManager manager = SettingManager.getInstance();
        int channelId = manager.getChannelId();
        switch (channelId) {
            case -2:
                playMusics(new MusicLikeDao(this).find());
                break;
            case -3:
                playMusics(new MusicDownloadedDao(this).find());
                break;
            case -4: {
                List<Music> musics = new ArrayList<>();
                musics.add(new Music(0, manager.getLocalMusicName(), manager.getLocalMusicPath()));
                playMusics(musics);
                break;
            }
            case -1:
                HttpUtils.getInstance().getSmartMusics(new MusicsCallback());
                break;
            default:
                HttpUtils.getInstance().getChannelMusics(channelId, new MusicsCallback());
                break;
        }
    }

    /**
     * Answers HttpList<Music> of the smart music or of a server channel.
     */
    private class MusicsCallback extends BaseCallback {
        MusicsCallback() {
            super(RelaxActivity.this);
        }

        @Override
        public void onResponse(Call call, Response response) throws IOException {
            if (response.isSuccessful()) {
                Type type = new TypeToken<HttpList<Music>>() {
                }.getType();
                final HttpList<Music> result = new Gson().fromJson(response.body().string(), type);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        playMusics(result.getList());
                    }
                });
            }
            super.onResponse(call, response);
        }
    }

    /**
     * Replaces the playlist and starts its first song. An empty or missing list leaves the player
     * as it is.
     */
    private void playMusics(List<Music> musics) {
        if (isStopped || mMusicService == null || musics == null || musics.isEmpty()) {
            return;
        }
        MusicProvider.getInstance().setMusics(musics);
        mMusicService.next();
    }

    public void onChannel(View view) {
        String cur = ((TextView) view).getText().toString();
        new ChannelPopupView(this, view, cur, new ChannelPopupView.OnChangeListener() {
            @Override
            public void onSmart() {
                onChannelChanged(-1, getString(R.string.music_smartmusic));
            }

            @Override
            public void onLike() {
                onChannelChanged(-2, getString(R.string.music_mylove));
            }

            @Override
            public void onOffline() {
                onChannelChanged(-3, getString(R.string.music_offlinemusic));
            }

            @Override
            public void onChange(String type) {
                ((TextView) findViewById(R.id.relax_channel)).setText(type);
            }

            @Override
            public void onChannel(MusicChannel channel) {
                onChannelChanged(channel.getId(), channel.getName());
            }
        });
    }

    private void onChannelChanged(int id, String name) {
        onManualOperated();
        SettingManager.getInstance().setChannel(id, name);
        loadMusic();
    }

    public void onNoise(View view) {
        onManualOperated();
        startActivity(new Intent(this, RelaxNoiseActivity.class));
    }

    /**
     * The fixed alarm, or the smart alarm once the user wakes from sleep: the music stops, the
     * alarm sound rises at the alarm volume and the alarm screen shows until swiped away.
     */
    private void wakeUp() {
        if (isStopped || isAlarming || mMusicService == null) {
            return;
        }
        isAlarming = true;
        SettingManager manager = SettingManager.getInstance();
        int volume = manager.getAlarmVolume();
        if (-1 != volume) {
            ((AudioManager) getSystemService(Context.AUDIO_SERVICE)).setStreamVolume(STREAM_MUSIC, volume, 0);
        }
        AlarmProvider.getInstance().setCurAlarm(AlarmUtil.getAlarmById(this, manager.getAlarmId()));
        mVolumeManager.signalWakeup();
        mMusicService.playAlarm();
        mAlarmView.setVisibility(View.VISIBLE);
    }

    /**
     * Stops collection, playback and the alarm; the device goes back to a listener that only keeps
     * the device id.
     */
    private void endSession() {
        synchronized (mLock) {
            isStopped = true;
        }
        mUsbConnManager.sendCmd(Constants.MSG_CMD_COLLECTION_END);
        mUsbConnManager.setIOListener(new MyUsbMsgListener());
        unregisterReceiver(mAlarmReceiver);
        if (mVolumeManager != null) {
            mVolumeManager.cancel();
        }
        if (mMusicService != null) {
            mMusicService.unregisterReceiver();
            mMusicService.stop();
        }
        if (mWearPopupView != null && mWearPopupView.isShowing()) {
            mWearPopupView.dismiss();
        }
        ((AudioManager) getSystemService(Context.AUDIO_SERVICE)).setStreamVolume(STREAM_MUSIC, mSavedVolume, 0);
    }

    /**
     * Ends the session. Without an analysed window there is nothing to keep and the nap page
     * shows again; otherwise the record is saved, uploaded, and then shown.
     */
    private void stopRelax() {
        if (isStopped) {
            return;
        }
        endSession();
        FinishDataPack finishDataPack;
        synchronized (mLock) {
            finishDataPack = JNI.getInstance().finish();
        }
        if (0 == mPackCount) {
            finish();
            return;
        }
        final Record record = saveRecord(finishDataPack);
        SyncManager.getInstance().uploadRecord(record, new SyncManager.OnUploadedListener() {
            @Override
            public void onResponse() {
                showRecord(record);
            }

            @Override
            public void onFailure() {
                showRecord(record);
            }
        });
    }

    /**
     * The record keeps a negative id (its start time) until the server gives it one; the songs
     * played are kept under that id.
     */
    private Record saveRecord(FinishDataPack finishDataPack) {
        Record record = mRecord;
        record.setRecordID(-record.getStartTime().getTime());
        record.setUserID(new UserDao(this).getUser().getUserID());
        record.setDuration((int) ((new Date().getTime() - record.getStartTime().getTime()) / 1000));
        record.setSoberDuration((int) finishDataPack.getSoberTime());
        record.setSleepLightDuration((int) finishDataPack.getSleepLightTime());
        record.setSleepHeavyDuration((int) finishDataPack.getSleepHeavyTime());
        record.setSleepDegree((short) finishDataPack.getSleepDegree());
        record.setRelaxDegree((short) finishDataPack.getRelaxDegree());
        record.setScore((short) finishDataPack.getTotalScore());

        SettingManager manager = SettingManager.getInstance();
        short clockMode = 0;
        if (manager.getClockIntelligent()) {
            clockMode |= CLOCK_MODE_INTELLIGENT;
        }
        if (manager.getClockNormal()) {
            clockMode |= CLOCK_MODE_NORMAL;
        }
        record.setClockMode(clockMode);

        List<Music> musics = new ArrayList<>(MusicProvider.getInstance().getHistoryMusics());
        record.setMusics(musics);
        record.setMusic(record.getMusicsFormat());
        record.setVersion(BuildConfig.VERSION_NAME);
        record.setDeviceId(manager.getDeviceId().toString());

        new RecordDao(this).create(record);
        MusicHistoryDao musicHistoryDao = new MusicHistoryDao(this);
        for (Music music : musics) {
            musicHistoryDao.create(new HistoryMusic(music, record.getRecordID()));
        }
        return record;
    }

    /**
     * Called from the upload's callback thread. The record id is the server's after a successful
     * upload, the local one otherwise.
     */
    private void showRecord(final Record record) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (getIntent().getBooleanExtra(ExtraKey.NEED_FEEDBACK, false)) {
                    startActivity(new Intent(RelaxActivity.this, FeedbackActivity.class)
                            .putExtra(ExtraKey.EXTRA_URL, cn.allenex.naptime.Constants.Constants.FEEDBACK_URL)
                            .putExtra(ExtraKey.RECORD_ID, record.getRecordID()));
                } else {
                    startActivity(new Intent(RelaxActivity.this, HomeActivity.class)
                            .putExtra(ExtraKey.RELAX_VALID, true));
                }
                finish();
            }
        });
    }
}
