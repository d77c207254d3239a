/*
 * Plays a chosen white noise, optionally together with a bundled music track, through
 * MusicService, and draws both signals on a spectrum view. onCreate builds the list and controls,
 * sets the bundled track on MusicProvider and binds the service; until the binding completes,
 * play, pause and volume requests are skipped. A switch whose state is kept in SettingManager
 * turns noise on or off. Tapping a row stores that index, sets the noise on NoiseProvider and
 * plays it, while the floating button adds or removes the music on top. Leaving the screen stops
 * playback and unbinds.
 */
package cn.allenex.naptime.activity;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.Toast;

import cn.allenex.naptime.R;
import cn.allenex.naptime.model.Music;
import cn.allenex.naptime.model.Noise;
import cn.allenex.naptime.player.MediaManager;
import cn.allenex.naptime.player.MusicProvider;
import cn.allenex.naptime.player.MusicService;
import cn.allenex.naptime.player.NoiseProvider;
import cn.allenex.naptime.setting.SettingManager;
import cn.allenex.naptime.utils.NoiseUtil;
import cn.allenex.naptime.view.NoiseMusicView;
import cn.allenex.naptime.view.SpectrumView;
import cn.allenex.naptime.view.VolumeBar;

import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;

import java.util.ArrayList;
import java.util.List;

public class NoiseActivity extends AppCompatActivity {

    private FloatingActionButton mButton;

    /**
     * 频谱布局
     */
    private View mSpectrumLayout;

    /**
     * 频谱
     */
    private SpectrumView mSpectrumView;

    /**
     * 按钮布局
     */
    private View mButtonLayout;

    /**
     * 适配器
     */
    private BaseAdapter mAdapter;

    /**
     * 数据源
     */
    private List<Noise> mNoises = new ArrayList<>();

    /**
     * 选中的子ID
     */
    private int mNoiseId;

    /**
     * 播放按钮状态
     */
    private boolean isMusicPause = true;

    /**
     * 连接音乐服务
     */
    private MusicService mMusicService;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_noise);
        initToolBar();

        initViews();
        //Initialize MediaProvider
        initMusic();

        // Before this point initMusic has set the current music to the bundled raw resource ghost,
        // with id 0 and an android.resource URI built from the package name. BIND_AUTO_CREATE
        // creates the service if needed, and the binder arrives later in mConnection.
        Intent intent = new Intent(this, MusicService.class);
        bindService(intent, mConnection, BIND_AUTO_CREATE);
    }

    /**
     * Playback is stopped only if the binding had completed. Unbinding runs in every case, pairing
     * with the bindService call in onCreate.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mMusicService != null) {
            mMusicService.stop();
        }
        unbindService(mConnection);
    }

    /**
     * Initialize toolbar
     */
    private void initToolBar(){
        findViewById(R.id.toolbar_layout)
                .setBackgroundColor(getResources()
                        .getColor(R.color.colorSignBackground));
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(getString(R.string.noise_title));
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    /**
     * The home (up) button acts like Back, and other items go to the superclass. The result is
     * passed to VdsAgent.handleClickResult before it is returned.
     */
    @Override
    @Instrumented
    public boolean onOptionsItemSelected(MenuItem item) {
        VdsAgent.onOptionsItemSelected(this, item);
        boolean result = false;
        switch (item.getItemId()) {
            case android.R.id.home: {
                onBackPressed();
                result = true;
                break;
            }
            default: {
                result = super.onOptionsItemSelected(item);
            }
        }
        VdsAgent.handleClickResult(new Boolean(result));
        return result;
    }

    /**
     * Initialize UI
     */
    private void initViews(){
        // initListview must run first, because it creates mAdapter and the noise list. The stored
        // noise id then sets mNoiseId, which the adapter compares with each row's position to mark
        // the chosen row.
        initListview();
        final ListView listView = findViewById(R.id.noise_listview);

        SettingManager manager = SettingManager.getInstance();
        mNoiseId = manager.getNoiseId();

        mButton = findViewById(R.id.noise_button);
        mSpectrumLayout = findViewById(R.id.noise_spectrumlayout);
        mSpectrumView = findViewById(R.id.noise_spectrumview);
        mButtonLayout = findViewById(R.id.noise_buttonlayout);
        Switch offSwitch = findViewById(R.id.noise_switch);
        offSwitch.setChecked(manager.getNoiseState());
        // INVISIBLE rather than GONE keeps the list's space in the layout while noise is off.
        if(!offSwitch.isChecked()){
            listView.setVisibility(View.INVISIBLE);
        }
        offSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            @Instrumented
            public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
                // The new state is stored at once. Turning the switch on shows the list, hides the
                // button and spectrum layouts, and resets the button to its music icon with
                // isMusicPause true, so the next button tap starts both sounds. Turning it off
                // hides the list, slides the layouts out, and pauses both music and noise.
                VdsAgent.onCheckedChanged(this, compoundButton, checked);
                SettingManager manager = SettingManager.getInstance();
                manager.setNoiseState(checked);
                if (checked) {
                    listView.setVisibility(View.VISIBLE);
                    mButtonLayout.setVisibility(View.GONE);
                    mSpectrumLayout.setVisibility(View.GONE);
                    mButton.setImageResource(R.mipmap.ic_noise_music);
                    isMusicPause = true;
                } else {
                    listView.setVisibility(View.INVISIBLE);
                    outAnimator();
                    onPauseAll();
                }
            }
        });

        //Initialize button
        mButton.setOnClickListener(new View.OnClickListener() {
            @Override
            @Instrumented
            public void onClick(View view) {
                VdsAgent.onClick(this, view);
                // isMusicPause true means the music is not playing, so a tap shows the pause icon
                // and plays music and noise together. Otherwise the tap pauses only the music and
                // keeps the noise playing. The flag flips after either branch.
                if(isMusicPause){
                    mButton.setImageResource(R.mipmap.ic_noise_pause);
                    onPlayAll(view);
                }else{
                    mButton.setImageResource(R.mipmap.ic_noise_music);
                    onPauseMusic(view);
                    onPlayNoise(view);
                }
                isMusicPause = !isMusicPause;
            }
        });

        final ImageView volumeImage = findViewById(R.id.noise_volumeimage);
        VolumeBar volume = findViewById(R.id.noise_volumebar);
        // The stored noise volume sets the bar and the icon before the listener is attached, so
        // restoring it never reaches onChange.
        float vloume = manager.getNoiseVolume();
        volume.setVolume(vloume);
        setVolumeImage(volumeImage, vloume);
        volume.setVolumeListener(new VolumeBar.VolumeListener() {
            @Override
            public void onMove(float vloume) {

            }

            // Only onChange applies a value: it updates the icon, stores the value and sends it to
            // the service as the noise volume. onMove does nothing.
            @Override
            public void onChange(float vloume) {
                setVolumeImage(volumeImage, vloume);
                SettingManager.getInstance().setNoiseVolume(vloume);
                setVolumeNoise(vloume);
            }

            // Only shows a toast when the bar reports the volume as too loud; no volume is changed
            // here.
            @Override
            public void onToLoudly() {
                VdsAgent.showToast(Toast.makeText(NoiseActivity.this,
                    getResources().getString(R.string.noise_volume_too_loudly),
                        Toast.LENGTH_SHORT));
            }
        });
    }

    /**
     * Any value at or below zero shows the silence icon. For example, 0.0 gives ic_noise_silence
     * and 0.3 gives ic_noise_volume.
     */
    private void setVolumeImage(ImageView volumeImage, float vloume) {
        if (vloume <= 0) {
            volumeImage.setImageResource(R.mipmap.ic_noise_silence);
        } else {
            volumeImage.setImageResource(R.mipmap.ic_noise_volume);
        }
    }

    /**
     *Initialize the list
     */
    private void initListview(){
        // The adapter is built over the four noises from getNoises. A row tap first reveals and
        // slides in the button and spectrum layouts when they are GONE, which is their state after
        // the switch is turned on. It then switches to the tapped noise.
        final ListView listView = findViewById(R.id.noise_listview);
        mAdapter= new NoiseListAdapter(this, getNoises());
        listView.setAdapter(mAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            @Instrumented
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                VdsAgent.onItemClick(this, adapterView, view, position, id);
                if(View.GONE == mButtonLayout.getVisibility()){
                    mButtonLayout.setVisibility(View.VISIBLE);
                    mSpectrumLayout.setVisibility(View.VISIBLE);
                    inAnimator();
                }
                onChangeNoise(position);
            }
        });
    }

    /**
     *Show button and spectrum
     */
    private void inAnimator(){
        // Animates both layouts back to translationY 0 over 300 ms with deceleration, undoing
        // outAnimator.
        ValueAnimator animatorButton = ObjectAnimator.ofFloat(mButtonLayout, "translationY", 0);
        ValueAnimator animatorLayout = ObjectAnimator.ofFloat(mSpectrumLayout, "translationY", 0);

        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.playTogether(animatorButton, animatorLayout);
        animatorSet.setDuration(300);
        animatorSet.setInterpolator(new DecelerateInterpolator());
        animatorSet.start();
    }

    /**Hide button layout and spectrum layout
     *
     */
    private void outAnimator(){
        // Moves both layouts down by noise_spectrum_height pixels over 300 ms. They stay VISIBLE
        // and only translated until turning the switch on sets them GONE.
        int y = getResources().getDimensionPixelSize(R.dimen.noise_spectrum_height);
        ValueAnimator animatorButton = ObjectAnimator.ofFloat(mButtonLayout, "translationY", y);
        ValueAnimator animatorLayout = ObjectAnimator.ofFloat(mSpectrumLayout, "translationY", y);

        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.playTogether(animatorButton, animatorLayout);
        animatorSet.setDuration(300);
        animatorSet.setInterpolator(new DecelerateInterpolator());
        animatorSet.start();
    }

    /**
     * Get the white noise list
     */
    private List<Noise> getNoises(){
        // Noises are loaded by ids 0 to 3 in order, so a list position equals the noise id passed
        // to NoiseUtil. onChangeNoise and the adapter's icon switch rely on this. The field is
        // replaced, and this new list is the one handed to the adapter.
        mNoises = new ArrayList<>();
        for (int id=0; id<4; id++){
            mNoises.add(NoiseUtil.getNoiseById(this, id));
        }
        return mNoises;
    }

    /**
     * Initialize MediaProvider
     */
    private void initMusic(){
        //Setting the curMusic
        MusicProvider.getInstance().setMusic(new Music(
               0,
               getString(R.string.music_ghost),
               "android.resource://" + getPackageName() + "/" + R.raw.ghost));
    }

    /**
     * Routes the service's music data and noise data to separate SpectrumView updates. It needs
     * mMusicService set, so it is called only from onServiceConnected.
     */
    public void initOnMediaDataListener() {
        mMusicService.setOnMusicDataListener(new MediaManager.OnMediaDataListener() {
            @Override
            public void onUpdate(byte[] data) {
                mSpectrumView.updateMusic(data);
            }
        });
        mMusicService.setOnNoiseDataListener(new MediaManager.OnMediaDataListener() {
            @Override
            public void onUpdate(byte[] data) {
                mSpectrumView.updateNoise(data);
            }
        });
    }

    /**
     * mMusicService stays null until the binding completes and is cleared again on disconnect. The
     * play, pause and volume calls below do nothing while it is null.
     */
    private ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder is cast to MusicService.MusicBinder, so the bound service must hand back
            // that binder type.
            mMusicService = ((MusicService.MusicBinder)service).getService();
            initOnMediaDataListener();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            mMusicService = null;
        }
    };

    /**
     *Play all
     */
    public void onPlayAll(View view){
        // This method and the play, pause and volume methods below each skip the service call
        // while it is not bound.
        if (mMusicService != null) {
            mMusicService.playAll();
        }
    }

    /**
     *Pause music and noise
     */
    public void onPauseAll(){
        if (mMusicService != null) {
            mMusicService.pause();
        }
    }

    /**
     * Pause music
     */
    public void onPauseMusic(View view){
        if (mMusicService != null) {
            mMusicService.pauseMusic();
        }
    }

    /**
     *Play White noise
     */
    public void onPlayNoise(View view){
        if (mMusicService != null) {
            mMusicService.playNoise();
        }
    }

    /**
     * Switch white noise
     * @param id index of the noise in the list
     */
    public void onChangeNoise(int id){
        // Takes a list index, which is also the noise id. mNoiseId changes first and the adapter
        // redraws, moving the highlight. Then the noise is set on NoiseProvider and stored, and
        // the service plays it if bound. An index outside 0 to 3 throws at mNoises.get after the
        // redraw.
        mNoiseId = id;
        mAdapter.notifyDataSetChanged();
        NoiseProvider.getInstance().setCurNoise(mNoises.get(id));
        SettingManager manager = SettingManager.getInstance();
        manager.setNoiseId(id);
        if (mMusicService != null) {
            mMusicService.playNoise();
        }
    }

    public void setVolumeNoise(float volume) {
        if (mMusicService != null) {
            mMusicService.setVolumeNoise(volume);
        }
    }

    /**
     * Shows each noise as a NoiseMusicView row. It reads mNoiseId from the enclosing activity,
     * which is why it is an inner class. getItem and getItemId return fixed values, so selection
     * is handled by position in the activity.
     */
    public class NoiseListAdapter extends BaseAdapter {

        private List<Noise> mData;

        private Context mContext;

        public NoiseListAdapter(Context context, List<Noise> data){
            this.mContext = context;
            this.mData = data;
        }

        @Override
        public int getCount() {
            return mData.size();
        }

        @Override
        public Object getItem(int i) {
            return null;
        }

        @Override
        public long getItemId(int i) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Rows are inflated once and then reused through the holder kept in the tag. Text,
            // state and icon are set on every bind, because a reused row still shows its previous
            // content. Positions 0 to 3 map to the insect, river, rain and sea icons; any other
            // position gets no new icon.
            NoiseHolder holder;
            if(null == convertView){
                convertView = LayoutInflater.from(mContext).inflate(R.layout.item_noise, parent, false);

                holder = new NoiseHolder();
                holder.noise = convertView.findViewById(R.id.noise_music);
                convertView.setTag(holder);
            }else{
                holder = (NoiseHolder)convertView.getTag();
            }

            holder.noise.setText(mData.get(position).getTitle());
            holder.noise.setState(position == mNoiseId);
            switch (position){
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
                default:
                    break;
            }

            return convertView;
        }

        /**
         * ViewHolder
         */
        private class NoiseHolder{
            private NoiseMusicView noise;
        }
    }
}
