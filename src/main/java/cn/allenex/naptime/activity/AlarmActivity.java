/*
 * Lets the user pick one of 13 alarm sounds and set the music-stream volume used for them. On
 * create it saves the current music volume, builds the list and volume bar, and binds to
 * MusicService. On destroy it stops the alarm preview, calls playAll, unbinds, drops the volume
 * receiver and puts the saved volume back. Picking a row stores its index through SettingManager,
 * hands the Noise to AlarmProvider and, once the service is bound, plays it. The volume bar, the
 * system volume and the stored alarm volume are kept in step in both directions.
 */
package cn.allenex.naptime.activity;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.Toast;

import cn.allenex.naptime.R;
import cn.allenex.naptime.model.Noise;
import cn.allenex.naptime.player.AlarmProvider;
import cn.allenex.naptime.player.MusicService;
import cn.allenex.naptime.setting.SettingManager;
import cn.allenex.naptime.utils.AlarmUtil;
import cn.allenex.naptime.view.NoiseMusicView;
import cn.allenex.naptime.view.VolumeBar;

import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;

import java.util.ArrayList;
import java.util.List;

import static android.media.AudioManager.STREAM_MUSIC;

public class AlarmActivity extends BaseToolbarActivity {
    /**
     * Index of the selected row. It starts from the stored alarm id, and the adapter marks the row
     * whose position equals it.
     */
    private int mAlarmId;
    private List<Noise> mAlarms;
    private BaseAdapter mAdapter;
    /**
     * Music-stream volume in steps, captured before this screen changes it and written back in
     * onDestroy.
     */
    private int curVolume = 0;
    /**
     * Null until onServiceConnected runs and again after a disconnect. Binding is asynchronous, so
     * every use checks for null first.
     */
    private MusicService mMusicService;
    private BroadcastReceiver mVolumeReceiver;

    private ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The cast only succeeds if MusicService's onBind returns a MusicService.MusicBinder.
            MusicService.MusicBinder binder = (MusicService.MusicBinder) service;
            mMusicService = binder.getService();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            mMusicService = null;
        }
    };

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_alarm);
        // Must run before initVolumeBar, which may overwrite the stream volume with the stored
        // alarm volume; otherwise onDestroy would restore the alarm level instead of the user's
        // own.
        saveCurVolume();
        initToolBar();
        initListview();
        initVolumeBar();

        // BIND_AUTO_CREATE starts the service if needed. A row picked before the connection
        // arrives is saved, but nothing plays.
        bindService(new Intent(this, MusicService.class), mConnection, BIND_AUTO_CREATE);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // If the service never connected, stopping and resuming playback is skipped, but the
        // unbind below still runs.
        if (mMusicService != null) {
            mMusicService.stopAlarm();
            mMusicService.playAll();
        }

        unbindService(mConnection);
        // Pairs with the registerReceiver call that initVolumeBar makes during onCreate.
        unregisterReceiver(mVolumeReceiver);
        // Undoes any volume change made on this screen, returning the stream to the level read in
        // saveCurVolume.
        restoreCurVolume();
    }
    private void initToolBar() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(getString(R.string.clock_title));
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        // Enabling the up arrow lets BaseToolbarActivity turn its home click into onBackPressed.
        actionBar.setDisplayHomeAsUpEnabled(true);
    }

    private void saveCurVolume() {
        AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        curVolume = audioManager.getStreamVolume(STREAM_MUSIC);
    }

    private void restoreCurVolume() {
        AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        audioManager.setStreamVolume(STREAM_MUSIC, curVolume, 0);
    }

    private void initVolumeBar() {
        final AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        final VolumeBar volumeBar = findViewById(R.id.noise_volumebar);
        // A value of -1 means no alarm volume has been stored yet; in that case the bar just shows
        // the current stream level.
        int progress = SettingManager.getInstance().getAlarmVolume();
        if(-1 != progress) {
            audioManager.setStreamVolume(STREAM_MUSIC, progress, 0);
            // The bar takes a fraction of the maximum: a stored 9 with a maximum of 15 gives 0.6.
            float vloume = progress * 1.0f / audioManager.getStreamMaxVolume(STREAM_MUSIC);
            volumeBar.setVolume(vloume);
        } else{
            int volume = audioManager.getStreamVolume(STREAM_MUSIC);
            float vloume = volume * 1.0f / audioManager.getStreamMaxVolume(STREAM_MUSIC);
            volumeBar.setVolume(vloume);
        }
        volumeBar.setVolumeListener(new VolumeBar.VolumeListener() {
            @Override
            public void onChange(float vloume) {
                // Converts the fraction back to whole steps, truncating: 0.63 × 15 = 9.45 becomes
                // 9. onChange also stores the value, while onMove below only applies it.
                int progress = (int) (audioManager.getStreamMaxVolume(STREAM_MUSIC) * vloume);
                audioManager.setStreamVolume(STREAM_MUSIC, progress, 0);
                SettingManager.getInstance().setAlarmVolume(progress);
            }

            @Override
            public void onMove(float vloume) {
                int progress = (int) (audioManager.getStreamMaxVolume(STREAM_MUSIC) * vloume);
                audioManager.setStreamVolume(STREAM_MUSIC, progress, 0);
            }

            @Override
            public void onToLoudly() {
                VdsAgent.showToast(Toast.makeText(AlarmActivity.this,
                        getResources().getString(R.string.noise_volume_too_loudly), Toast.LENGTH_SHORT));
            }
        });
        IntentFilter filter = new IntentFilter();
        // Every volume-change broadcast makes the receiver re-read the music stream. Hardware
        // keys, which BaseToolbarActivity routes to that stream, therefore move the bar and update
        // the stored alarm volume.
        filter.addAction("android.media.VOLUME_CHANGED_ACTION");
        mVolumeReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                int progress = audioManager.getStreamVolume(STREAM_MUSIC);
                float volume = progress * 1.0f / audioManager.getStreamMaxVolume(STREAM_MUSIC);
                volumeBar.setVolume(volume);
                SettingManager.getInstance().setAlarmVolume(progress);
            }
        };
        registerReceiver(mVolumeReceiver, filter);
    }

    private void initListview() {
        // Read before the adapter is built so the first draw already highlights the stored choice.
        mAlarmId = SettingManager.getInstance().getAlarmId();
        ListView listView = findViewById(R.id.songs_listview);
        // The adapter shares the mAlarms list that getAlarms fills, so positions index the same
        // Noise objects that onChangeAlarm uses.
        listView.setAdapter(mAdapter = new AlarmListAdapter(this, getAlarms()));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            @Instrumented
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                VdsAgent.onItemClick(this, parent, view, position, id);
                // The row position doubles as the alarm id, because getAlarms loads id i into
                // index i.
                onChangeAlarm(position);
            }
        });
    }

    private List<Noise> getAlarms() {
        mAlarms = new ArrayList<Noise>();
        // Loads ids 0 to 12 in order, so list position and alarm id always match.
        for (int i = 0; i < 13; ++i) {
            Noise alarm = AlarmUtil.getAlarmById(this, i);
            mAlarms.add(alarm);
        }
        return mAlarms;
    }

    public void onChangeAlarm(int position) {
        if (mMusicService != null) {
            // Pauses whatever is playing before the selection changes.
            mMusicService.pause();
        }
        mAlarmId = position;
        // Redraws the rows so the highlight moves to the new position.
        mAdapter.notifyDataSetChanged();
        SettingManager.getInstance().setAlarmId(position);
        // The new alarm is handed to AlarmProvider before playAlarm is called.
        AlarmProvider.getInstance().setCurAlarm(mAlarms.get(position));
        if (mMusicService != null) {
            mMusicService.playAlarm();
        }
    }

    public class AlarmListAdapter extends BaseAdapter {
        private List<Noise> mData;
        private Context mContext;

        public AlarmListAdapter(Context context, List<Noise> data) {
            this.mContext = context;
            this.mData = data;
        }

        @Override
        public int getCount() {
            // This is 13, the number of entries getAlarms loads.
            return mData.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            AlarmHolder holder;
            if (convertView == null) {
                // Passing the parent with false gives the row the parent's layout params without
                // attaching it; the ListView attaches it itself.
                convertView = LayoutInflater.from(mContext).inflate(R.layout.item_noise, parent, false);
                holder = new AlarmHolder();
                holder.alarm = convertView.findViewById(R.id.noise_music);
                // The holder cached in the tag spares the findViewById lookup when a recycled row
                // comes back.
                convertView.setTag(holder);
            } else {
                holder = (AlarmHolder) convertView.getTag();
            }
            // Every field is set on every call because recycled rows keep their old text and
            // state. A row is selected exactly when its position equals mAlarmId.
            holder.alarm.setImageHidden(true);
            holder.alarm.setText(mData.get(position).getTitle());
            holder.alarm.setState(position == mAlarmId);
            return convertView;
        }

        private class AlarmHolder {
            private NoiseMusicView alarm;
        }
    }
}
