/*
 * Shows a screen where the user turns background noise on or off, picks one of four noise tracks
 * from a list and sets its volume, saving each choice through SettingManager. The activity binds
 * to MusicService in onCreate and unbinds in onDestroy. Until the connection arrives mMusicService
 * is null, so play, pause and volume calls still update NoiseProvider and settings but skip the
 * service. The selected index mNoiseId is shared by the click handler, the switch handler and the
 * adapter, which highlights the row whose position equals it.
 */
package cn.allenex.naptime.activity;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.Toast;

import cn.allenex.naptime.R;
import cn.allenex.naptime.model.Noise;
import cn.allenex.naptime.player.MusicService;
import cn.allenex.naptime.player.NoiseProvider;
import cn.allenex.naptime.setting.SettingManager;
import cn.allenex.naptime.utils.NoiseUtil;
import cn.allenex.naptime.view.NoiseMusicView;
import cn.allenex.naptime.view.VolumeBar;

import java.util.ArrayList;
import java.util.List;

public class RelaxNoiseActivity extends AppCompatActivity {

    private BaseAdapter mAdapter;
    /**
     * Replaced in getNoises, and that same list object is handed to the adapter, so an index into
     * mNoises always matches a list row position.
     */
    private List<Noise> mNoises = new ArrayList<>();
    /**
     * Index of the chosen noise in mNoises, in the 0 to 3 range built by getNoises; loaded from
     * settings in initViews and changed only by onChangeNoise.
     */
    private int mNoiseId;
    /**
     * Null until onServiceConnected and again after onServiceDisconnected; every use checks for
     * null first.
     */
    private MusicService mMusicService;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_noise);
        initToolBar();
        initViews();
        // BIND_AUTO_CREATE starts the service if needed; the binder arrives later through
        // mConnection, so mMusicService is still null when onCreate returns.
        bindService(new Intent(this, MusicService.class), mConnection, Context.BIND_AUTO_CREATE);

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Must pass the same mConnection object that was bound in onCreate.
        unbindService(mConnection);
    }

    private void initToolBar() {
        findViewById(R.id.toolbar_layout).setBackgroundColor(getResources().getColor(R.color.colorSignBackground));
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(getString(R.string.noise_title));
        setSupportActionBar(toolbar);
        // Not null here because setSupportActionBar ran just before; the up arrow it shows is
        // handled in onOptionsItemSelected.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up arrow reports android.R.id.home and is treated as a back press.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void initViews() {
        // Runs first because it fills mNoises, which onPlayNoise and onChangeNoise index into.
        initListview();
        final ListView listView = findViewById(R.id.noise_listview);
        mNoiseId = SettingManager.getInstance().getNoiseId();

        //开关
        Switch noiseSwitch = findViewById(R.id.noise_switch);
        noiseSwitch.setChecked(SettingManager.getInstance().getNoiseState());
        // INVISIBLE rather than GONE, so the list keeps its space in the layout while hidden.
        if (!noiseSwitch.isChecked()) {
            listView.setVisibility(View.INVISIBLE);
        }
        noiseSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The new state is saved before playback changes, so the switch reopens in the
                // same position.
                SettingManager.getInstance().setNoiseState(isChecked);
                if (isChecked) {
                    listView.setVisibility(View.VISIBLE);
                    // Resumes the last chosen noise, mNoiseId, rather than asking for a new pick.
                    onPlayNoise();
                } else {
                    listView.setVisibility(View.INVISIBLE);
                    onPauseNoise();
                }
            }
        });

        final ImageView volumeImage = findViewById(R.id.noise_volumeimage);
        final VolumeBar volumeBar = findViewById(R.id.noise_volumebar);
        // The saved volume is applied to both the bar and the icon so they agree when the screen
        // first shows.
        float vloume = SettingManager.getInstance().getNoiseVolume();
        volumeBar.setVolume(vloume);
        setVolumeImage(volumeImage, vloume);
        volumeBar.setVolumeListener(new VolumeBar.VolumeListener() {
            // Dragging is ignored; settings and the service are updated only when onChange reports
            // the final value.
            @Override
            public void onMove(float vloume) {
            }

            @Override
            public void onChange(float vloume) {

                setVolumeImage(volumeImage, vloume);
                SettingManager.getInstance().setNoiseVolume(vloume);
                setVolumeNoise(vloume);
            }

            @Override
            public void onToLoudly() {
                // Only warns the user; the volume itself is not changed here.
                Toast.makeText(RelaxNoiseActivity.this, getResources().getString(R.string.noise_volume_too_loudly), Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void setVolumeImage(ImageView volumeImage, float vloume) {
        // Zero or below shows the silence icon; any positive value, such as 0.1, shows the volume
        // icon.
        if (vloume <= 0) {
            volumeImage.setImageResource(R.mipmap.ic_noise_silence);
        } else {
            volumeImage.setImageResource(R.mipmap.ic_noise_volume);
        }
    }

    /*************************************
     * ListView
     *************************************/
    private void initListview() {
        ListView listView = findViewById(R.id.noise_listview);
        // The adapter is kept in mAdapter so onChangeNoise can redraw the rows; getNoises also
        // fills mNoises as it builds the list.
        listView.setAdapter(mAdapter = new NoiseListAdapter(this, getNoises()));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // The row position is used directly as the noise id, matching the order built in
                // getNoises.
                onChangeNoise(i);
            }
        });
    }

    /**
     * Binds each noise to a NoiseMusicView row, reusing row views through a holder stored in the
     * view tag.
     */
    public class NoiseListAdapter extends BaseAdapter {

        private Context mContext;
        private List<Noise> mData;

        public NoiseListAdapter(Context context, List<Noise> data) {
            mContext = context;
            mData = data;
        }

        @Override
        public int getCount() {
            return mData.size();
        }

        @Override
        public Object getItem(int i) {
            // getItem and getItemId return null and 0; selection works by row position, not
            // through these.
            return null;
        }

        @Override
        public long getItemId(int i) {
            return 0;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            NoiseHolder holder;
            // A new row is inflated once and its child view cached in the tag; recycled rows skip
            // the findViewById lookup.
            if (view == null) {
                view = LayoutInflater.from(mContext).inflate(R.layout.item_noise, viewGroup, false);
                holder = new NoiseHolder();
                holder.noise = view.findViewById(R.id.noise_music);
                view.setTag(holder);
            } else {
                holder = (NoiseHolder) view.getTag();
            }
            holder.noise.setText(mData.get(i).getTitle());
            // Reads the activity's mNoiseId, so after onChangeNoise sets it to 2 and calls
            // notifyDataSetChanged, only row 2 is drawn as selected.
            holder.noise.setState(i == mNoiseId);
            // The icon is picked by position, in the same 0 to 3 order that getNoises uses for
            // ids.
            switch (i) {
                case 0:
                    holder.noise.setImageResource(R.mipmap.ic_noise_insect);
                    break;
                case 1:
                    holder.noise.setImageResource(R.mipmap.ic_noise_river);
                    break;
                case 2:
                    holder.noise.setImageResource(R.mipmap.ic_noise_rain);
                    break;
                case 3:
                    holder.noise.setImageResource(R.mipmap.ic_noise_sea);
                    break;
            }
            return view;
        }

        private class NoiseHolder {
            private NoiseMusicView noise;
        }

    }

    private List<Noise> getNoises() {
        mNoises = new ArrayList<>();
        // Exactly four noises with ids 0 to 3, so each list index equals its noise id.
        for (int i = 0; i < 4; i++) {
            mNoises.add(NoiseUtil.getNoiseById(this, i));
        }
        return mNoises;
    }

    /**
     * noiseId must be a valid index into mNoises. The highlight is redrawn, NoiseProvider gets the
     * new noise and the id is saved before playNoise is called, which takes no argument.
     */
    public void onChangeNoise(int noiseId) {
        mNoiseId = noiseId;
        mAdapter.notifyDataSetChanged();
        NoiseProvider.getInstance().setCurNoise(mNoises.get(noiseId));
        SettingManager.getInstance().setNoiseId(noiseId);
        if (mMusicService != null) {
            mMusicService.playNoise();
        }
    }
    public void onPauseNoise(){
        // The current noise is cleared before the service is paused.
        NoiseProvider.getInstance().setCurNoise(null);
        if (mMusicService != null) {
            mMusicService.pauseNoise();
        }
    }
    public void onPlayNoise(){
        // Sets the provider's noise again from mNoiseId, since onPauseNoise cleared it.
        NoiseProvider.getInstance().setCurNoise(mNoises.get(mNoiseId));
        if (mMusicService != null) {
            mMusicService.playNoise();
        }
    }

    private ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // The cast requires the binder to be MusicService.MusicBinder, which getService then
            // unwraps.
            mMusicService = ((MusicService.MusicBinder) iBinder).getService();

        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // Android calls this when the connection to the service is lost, not on unbindService.
            mMusicService = null;
        }
    };


    public void setVolumeNoise(float noiseVolume) {
        // Before the service is connected a change is only saved in settings by onChange; the
        // service is not told.
        if (mMusicService != null) {
            mMusicService.setVolumeNoise(noiseVolume);
        }
    }
}
