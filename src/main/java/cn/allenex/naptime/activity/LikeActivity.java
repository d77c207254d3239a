/*
 * Shows the songs stored by MusicLikeDao in a RecyclerView, with touch gestures handled by
 * MusicItemTouchHelperCallback, and binds MusicService for playback. Playing a song first needs a
 * network connection, then hands the song to MusicProvider and calls next() on the service when it
 * is connected. Deleting a song removes the local record and sends an unlike request to the
 * server. onDestroy stops playback and unbinds. onDownload opens a help page in WebActivity chosen
 * by the server name.
 */
package cn.allenex.naptime.activity;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import cn.allenex.naptime.R;
import cn.allenex.naptime.adapter.MusicItemTouchHelperCallback;
import cn.allenex.naptime.adapter.SongsAdapter;
import cn.allenex.naptime.http.BaseCallback;
import cn.allenex.naptime.http.HttpUtils;
import cn.allenex.naptime.model.Music;
import cn.allenex.naptime.persistence.MusicLikeDao;
import cn.allenex.naptime.player.MusicProvider;
import cn.allenex.naptime.player.MusicService;
import cn.allenex.naptime.setting.SettingManager;
import cn.allenex.naptime.utils.NetworkState;

import java.util.List;

public class LikeActivity extends BaseToolbarActivity {

    /**
     * Loaded once in initListview and given to the SongsAdapter; null or empty shows the
     * no-resource view.
     */
    private List<? extends Music> mMusics;
    private MusicService mMusicService;
    /**
     * mMusicService is null until onServiceConnected runs and after a disconnect; onPlayMusic and
     * onStopMusic then do nothing.
     */
    private ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            mMusicService = ((MusicService.MusicBinder) service).getService();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            mMusicService = null;

        }
    };

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_songs);
        initToolBar();
        initViews();
        initListview();

        // Binding starts after the list is built, so a tap before onServiceConnected only updates
        // MusicProvider and plays nothing.
        bindService(new Intent(this, MusicService.class), mConnection, BIND_AUTO_CREATE);
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stop is called while the connection is still bound, before unbindService releases the
        // service.
        onStopMusic();
        unbindService(mConnection);
    }

    private void initToolBar() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(getString(R.string.music_mylove));
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    private void initViews() {
        TextView description = findViewById(R.id.songs_description);
        description.setText(getString(R.string.songs_no_resource_description_like));
    }

    private void initListview() {
        mMusics = new MusicLikeDao(this).find();
        RecyclerView recyclerView = findViewById(R.id.songs_recyclerview);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setHasFixedSize(true);
        // The listener ties adapter events to this activity: onDelete updates both the local store
        // and the server, and onPlay only plays after the network check passes.
        SongsAdapter musicAdapter = new SongsAdapter(this, mMusics, new SongsAdapter.OnMusicListener() {
            @Override
            public void onDelete(Music music) {
                deleteMusic(music);

            }

            @Override
            public void onPlay(Music music) {
                if (isNetWorkAvaliable()) {
                    onPlayMusic(music);
                }
            }
        });
        recyclerView.setAdapter(musicAdapter);
        ItemTouchHelper.Callback callback = new MusicItemTouchHelperCallback(musicAdapter);
        ItemTouchHelper itemTouchHelper = new ItemTouchHelper(callback);
        itemTouchHelper.attachToRecyclerView(recyclerView);
        if (mMusics == null || mMusics.isEmpty()) {
            findViewById(R.id.songs_noresource).setVisibility(View.VISIBLE);
        }

    }

    private void deleteMusic(Music music) {
        // The local record goes first, so the song is gone from MusicLikeDao whatever the server
        // replies.
        new MusicLikeDao(this).deleteById(music.getMusicID());
        HttpUtils.getInstance().musicUnlike(music.getMusicID(), new BaseCallback(this));

    }

    public void onPlayMusic(Music music) {
        // The song is set in MusicProvider before next() is called, so it is already in place when
        // the service acts.
        MusicProvider.getInstance().setMusic(music);
        if (mMusicService != null) {
            mMusicService.next();
        }
    }

    public void onStopMusic() {
        if (mMusicService != null) {
            mMusicService.stop();
        }
    }

    /**
     * 检查网络连接
     *
     * @return boolean
     */
    private boolean isNetWorkAvaliable() {
        boolean netWorkAvailable;
        // Only -1 counts as offline and shows the toast; any other connection type counts as
        // available.
        if (-1 == NetworkState.getConnectedType(this)) {
            Toast.makeText(this, getString(R.string.toast_network_not_used), Toast.LENGTH_SHORT).show();
            netWorkAvailable = false;
        } else {
            netWorkAvailable = true;
        }
        return netWorkAvailable;
    }

    public void onDownload(View view) {
        Intent intent = new Intent(this, WebActivity.class).putExtra("webTitle", getString(R.string.set_help));

        // A server name of "cn" picks one help article, and any other name picks the other; both
        // open with the help title.
        if (SettingManager.getInstance().getServerName().equals("cn")) {
            intent.putExtra("url", "https://help.sleepapp-cn.example/knowledgebase/how-to-download-and-collect-music/");
        } else {
            intent.putExtra("url", "https://help.sleepapp.example/knowledgebase/how-to-save-your-favorite-songs/");
        }
        startActivity(intent);
    }
}
