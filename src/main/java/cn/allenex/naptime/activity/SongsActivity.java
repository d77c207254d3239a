/*
 * Lists the downloaded songs from MusicDownloadedDao in a RecyclerView, where the adapter reports
 * play and delete requests back to this activity. The screen binds to MusicService for playback.
 * The service reference stays null until the binding connects and after it drops, so every
 * playback call checks it first. Closing the screen stops playback and unbinds, and a help button
 * opens WebActivity with a page chosen by server region.
 */
package cn.allenex.naptime.activity;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.View;

import cn.allenex.naptime.R;
import cn.allenex.naptime.adapter.MusicItemTouchHelperCallback;
import cn.allenex.naptime.adapter.SongsAdapter;
import cn.allenex.naptime.file.FileUtil;
import cn.allenex.naptime.model.Music;
import cn.allenex.naptime.persistence.MusicDownloadedDao;
import cn.allenex.naptime.player.MusicProvider;
import cn.allenex.naptime.player.MusicService;
import cn.allenex.naptime.setting.SettingManager;

import java.util.List;

public class SongsActivity extends BaseToolbarActivity {

    /**
     * Set in onServiceConnected and cleared in onServiceDisconnected; it is null whenever the
     * binding is not live.
     */
    private MusicService mMusicService;

    private ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            mMusicService = ((MusicService.MusicBinder)iBinder).getService();
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            mMusicService = null;
        }
    };

    private List<Music> mMusics;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_songs);

        initToolBar();
        initListview();

        Intent intent = new Intent(this,MusicService.class);
        // BIND_AUTO_CREATE creates the service if needed. The same mConnection object must later
        // be passed to unbindService.
        bindService(intent, mConnection, BIND_AUTO_CREATE);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Playback is stopped before unbinding, while mMusicService may still be set.
        onStopMusic();
        unbindService(mConnection);
    }

    private void initToolBar() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(getString(R.string.music_offlinemusic));
        setSupportActionBar(toolbar);
        ActionBar supportActionBar = getSupportActionBar();
        supportActionBar.setDisplayHomeAsUpEnabled(true);
    }

    private void initListview() {
        // The result may be null or empty; the empty-state check at the end of this method covers
        // both cases.
        mMusics = new MusicDownloadedDao(this).find();

        RecyclerView recyclerView = findViewById(R.id.songs_recyclerview);

        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        // 设置每个item的布局的高宽不变
        recyclerView.setHasFixedSize(true);

        SongsAdapter musicAdapter = new SongsAdapter(this, mMusics, new SongsAdapter.OnMusicListener() {
            @Override
            public void onDelete(Music music) {
                SongsActivity.this.deleteMusic(music);
            }

            @Override
            public void onPlay(Music music) {
                onPlayMusic(music);
            }
        });
        // 设置adapter
        recyclerView.setAdapter(musicAdapter);
        // The touch callback is built from the adapter, so item gestures are handled by the same
        // adapter that shows the list.
        MusicItemTouchHelperCallback callback = new MusicItemTouchHelperCallback(musicAdapter);
        ItemTouchHelper itemTouchHelper = new ItemTouchHelper(callback);
        itemTouchHelper.attachToRecyclerView(recyclerView);

        // A null or empty list shows the no-resource view; otherwise that view keeps its layout
        // visibility.
        if(mMusics == null || mMusics.isEmpty())
            findViewById(R.id.songs_noresource).setVisibility(View.VISIBLE);
    }

    private void deleteMusic(Music music){
        // The database row is removed by music id first, then the file is deleted through
        // FileUtil.
        new MusicDownloadedDao(this).deleteById(music.getMusicID());
        FileUtil.deleteMusic(music);
    }

    // 播放选中的音乐
    public void onPlayMusic(Music music) {
        // The chosen track is stored in the shared MusicProvider before next() is called. If the
        // service is not connected yet, only the provider changes and nothing plays.
        MusicProvider.getInstance().setMusic(music);
        if (mMusicService != null) {
            mMusicService.next();
        }
    }

    public void onStopMusic(){
        if (mMusicService != null) {
            mMusicService.stop();
        }
    }

    public void onDownload(View view){
        Intent intent = new Intent(this, WebActivity.class)
                .putExtra("webTitle", getString(R.string.set_help));
        // A server name of "cn" selects one help page and any other value selects the other;
        // getServerName must not return null, or equals would throw.
        if (SettingManager.getInstance().getServerName().equals("cn"))
            intent.putExtra("url", "https://help.cn-portal.example/knowledgebase/how-to-download-and-collect-music/");
        else
            intent.putExtra("url", "https://help.global-portal.example/knowledgebase/how-to-save-your-favorite-songs/");
        startActivity(intent);
    }
}
