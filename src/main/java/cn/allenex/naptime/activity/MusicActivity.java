/*
 * Plays a fixed three-track list through a bound MusicService. onCreate registers the tracks with
 * the MusicProvider singleton, wires the liked checkbox to it and binds the service. The
 * connection fills mMusicService, and each playback handler calls the service only once it is set.
 * The binding is released in onDestroy.
 */
package cn.allenex.naptime.activity;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import cn.allenex.naptime.R;
import cn.allenex.naptime.model.Music;
import cn.allenex.naptime.player.MusicProvider;
import cn.allenex.naptime.player.MusicService;

public class MusicActivity extends AppCompatActivity {

    /**
     * Null before the bind completes and after a disconnect, which is why every button handler
     * checks it first.
     */
    private MusicService mMusicService;

    private ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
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
        setContentView(R.layout.activity_music);
        initMusic();

        CheckBox cbx = findViewById(R.id.music_liked);
        cbx.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                MusicProvider.getInstance().setLiked(isChecked);
            }
        });

        // BIND_AUTO_CREATE creates the service if it is not running; the same connection object is
        // passed to unbindService in onDestroy.
        bindService(new Intent(this, MusicService.class), mConnection, BIND_AUTO_CREATE);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unbindService(mConnection);
    }

    /**
     * Runs on every onCreate, so the provider is handed these three entries, ids 0 to 2, each time
     * the activity is created.
     */
    private void initMusic() {
        MusicProvider.getInstance().addMusic(new Music(0, "千千阙歌", "http://media.example/music/%E5%8D%83%E5%8D%83%E9%98%99%E6%AD%8C.mp3"));
        MusicProvider.getInstance().addMusic(new Music(1, "光辉岁月", "http://media.example/music/%E5%85%89%E8%BE%89%E5%B2%81%E6%9C%88.mp3"));
        MusicProvider.getInstance().addMusic(new Music(2, "红豆", "http://media.example/music/%E7%BA%A2%E8%B1%86.mp3"));
    }

    public void onPlay(View view) {
        if (mMusicService != null) {
            mMusicService.playAll();
        }
    }

    /**
     * Takes a View, so it is a button handler that overloads, not overrides, the lifecycle
     * onPause().
     */
    public void onPause(View view) {
        if (mMusicService != null) {
            mMusicService.pause();
        }
    }

    public void onPre(View view) {
        if (mMusicService != null) {
            mMusicService.pre();
        }
    }

    public void onNext(View view) {
        if (mMusicService != null) {
            mMusicService.next();
        }
    }
}
