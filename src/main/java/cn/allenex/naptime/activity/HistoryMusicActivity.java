/*
 * Lists the music stored for one record and plays an entry when it is clicked. The record id
 * arrives as the "recordId" extra, 0 when absent, and MusicHistoryDao loads its entries; this must
 * happen before initViews hands the list to the adapter. Playback goes through a bound
 * MusicService: the track is set on the MusicProvider singleton, then next() is called on the
 * service.
 */
package cn.allenex.naptime.activity;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.support.v7.widget.Toolbar;
import android.widget.BaseAdapter;
import android.widget.ListView;

import cn.allenex.naptime.R;
import cn.allenex.naptime.adapter.HistoryMusicAdapter;
import cn.allenex.naptime.model.HistoryMusic;
import cn.allenex.naptime.model.Music;
import cn.allenex.naptime.persistence.MusicHistoryDao;
import cn.allenex.naptime.player.MusicProvider;
import cn.allenex.naptime.player.MusicService;

import java.util.List;

public class HistoryMusicActivity extends BaseToolbarActivity{

    private List<HistoryMusic> mMusics;
    private MusicService mMusicService;
    BaseAdapter mAdapter;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_historymusic);
        initToolBar();
        initHistoryMusic();
        initViews();
        // BIND_AUTO_CREATE starts the service if needed. mMusicService stays null until
        // onServiceConnected is called, which happens only after onCreate has returned.
        bindService(new Intent(this, MusicService.class), mConnection, Context.BIND_AUTO_CREATE);
    }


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
    protected void onDestroy() {
        super.onDestroy();
        // Stopping before unbindService uses the service while it is still bound, so playback
        // started from this screen ends when the screen closes.
        onStopMusic();
        unbindService(mConnection);
    }


    private void initToolBar() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(getString(R.string.data_history_music));
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    private void initViews() {
        ListView listView = findViewById(R.id.historymusic_listview);
        mAdapter = new HistoryMusicAdapter(this,mMusics, new HistoryMusicAdapter.OnClickListener() {
            @Override
            public void onClick(int postion) {
                // The clicked position indexes mMusics, the same list the adapter was built from,
                // so the row and the track match.
                onPlayMusic(mMusics.get(postion));
            }
        });
        listView.setAdapter(mAdapter);
    }

    private void initHistoryMusic() {
        long recordId = getIntent().getLongExtra("recordId", 0);
        MusicHistoryDao dao = new MusicHistoryDao(this);
        mMusics = dao.findByRecordId(recordId);
    }

    public  void onPlayMusic(Music music){
        MusicProvider.getInstance().setMusic(music);
        mMusicService.next();
    }

    public void onStopMusic(){
        // the service may not be bound yet or already disconnected
        if (mMusicService != null) {
            mMusicService.stop();
        }
    }
}
