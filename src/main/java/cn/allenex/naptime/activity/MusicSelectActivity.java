/*
 * Lets the user pick which music channel plays: four fixed tiles (smart, love, offline, local) use
 * negative ids, and a two-column grid holds channels fetched from the server under their own ids.
 * Each pick is written to the SettingManager singleton as an id and a name. On start, the stored
 * id or name is read back to mark the current pick. Each selection path first calls
 * initSelectedChannel to clear all marks and then marks the new item, so a new pick replaces the
 * earlier mark. The local tile opens a dialog that can launch LocalMusicActivity, and that
 * activity's result runs the selection again.
 */
package cn.allenex.naptime.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.TextView;

import cn.allenex.naptime.R;
import cn.allenex.naptime.adapter.MusicAdapter;
import cn.allenex.naptime.http.BaseCallback;
import cn.allenex.naptime.http.HttpList;
import cn.allenex.naptime.http.HttpUtils;
import cn.allenex.naptime.model.MusicChannel;
import cn.allenex.naptime.setting.SettingManager;
import cn.allenex.naptime.utils.NetworkState;
import cn.allenex.naptime.view.MusicChannelView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.squareup.picasso.Picasso;

import java.io.IOException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import okhttp3.Call;
import okhttp3.Response;

public class MusicSelectActivity extends AppCompatActivity {
    /**
     * 数据源
     */
    private List<MusicChannel> mChannels;

    /**
     * 适配器
     */
    private BaseAdapter mMusicAdapter;

    /**
     * 智能推荐
     */
    private MusicChannelView mSmart;

    /**
     * 我的喜爱
     */
    private MusicChannelView mLove;

    /**
     * 离线歌曲
     */
    private MusicChannelView mOffline;

    /**
     * 选择本地歌曲
     */
    private final int SELECT_LOCAL_MUSIC = 0;

    /**
     * The layout must be set first, because initLocalMusic fills the local tile's label and
     * initViews marks the stored channel, and both look up views in it.
     */
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_musicselect);
        initToolBar();
        initLocalMusic();
        initViews();
    }

    /**
     * Initialize toolbar
     */
    private void initToolBar(){
        findViewById(R.id.toolbar_layout)
                .setBackgroundColor(getResources()
                        .getColor(R.color.colorSignBackground));
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(getString(R.string.music_title));
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    /**
     * Picks the smart tile's picture by weekday. Sunday is not in the switch, so it keeps the
     * default pic_smart_1; Monday gives pic_smart_2, and so on up to Saturday with pic_smart_7.
     * For example, a Wednesday yields pic_smart_4. Calendar.getInstance uses the device's default
     * time zone.
     */
    private int getImageResId(){
        int id = R.mipmap.pic_smart_1;
        Calendar c = Calendar.getInstance();
        switch (c.get(Calendar.DAY_OF_WEEK)){
            case Calendar.MONDAY:
                id = R.mipmap.pic_smart_2; break;
            case Calendar.TUESDAY:
                id = R.mipmap.pic_smart_3; break;
            case Calendar.WEDNESDAY:
                id = R.mipmap.pic_smart_4; break;
            case Calendar.THURSDAY:
                id = R.mipmap.pic_smart_5; break;
            case Calendar.FRIDAY:
                id = R.mipmap.pic_smart_6; break;
            case Calendar.SATURDAY:
                id = R.mipmap.pic_smart_7; break;
        }
        return id;
    }

    /**
     * Initialize UI
     */
    private void initViews(){
        mSmart = findViewById(R.id.music_smart);
        mLove = findViewById(R.id.music_love);
        mOffline = findViewById(R.id.music_offline);

        // Picasso loads the three tile pictures from bundled resources into the tile views.
        Picasso.with(this).load(getImageResId()).into(mSmart);
        Picasso.with(this).load(R.mipmap.pic_channel_mylike).into(mLove);
        Picasso.with(this).load(R.mipmap.pic_channel_download).into(mOffline);

        // When NetworkState reports -1, the "more" section is hidden. The grid below is still
        // built and its server request is still sent.
        int nCurNetWorkType = NetworkState.getConnectedType(this);
        if (-1 == nCurNetWorkType ) {
            findViewById(R.id.music_more).setVisibility(View.GONE);
        }

        GridView gridView = findViewById(R.id.music_gridview);
        gridView.setNumColumns(2);
        // getChannels returns an empty list at once and fills it later. The adapter holds that
        // same list, which is why the later notifyDataSetChanged shows the fetched channels.
        mMusicAdapter = new MusicAdapter(this, getChannels());
        gridView.setAdapter(mMusicAdapter);
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            @Instrumented
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                VdsAgent.onItemClick(this, parent, view, position, id);
                // Clearing first removes the mark from every grid item and fixed tile, so the
                // tapped channel becomes the only grid item marked and replaces any earlier pick.
                initSelectedChannel();
                MusicChannel item = mChannels.get(position);
                item.setSelected(true);
                SettingManager manager = SettingManager.getInstance();
                // Server channels are stored under their own id and name, while the fixed tiles
                // use -1 to -4, so both kinds share one setting.
                manager.setChannel(item.getId(), item.getName());
                mMusicAdapter.notifyDataSetChanged();
            }
        });

        //Select the recorded channels
        SettingManager manager = SettingManager.getInstance();
        // Restores the mark for the fixed tiles only: -1 smart, -2 love, -3 offline, -4 local. Any
        // other id belongs to a server channel, which getChannels marks by name once the list
        // arrives.
        switch (manager.getChannelId()){
            case -1:{
                mSmart.setSelectedState(true);
                break;
            }
            case -2:{
                mLove.setSelectedState(true);
                break;
            }
            case -3:{
                mOffline.setSelectedState(true);
                break;
            }
            case -4:{
                setLocalMusicSelectedState(true);
                break;
            }
            default:
                break;
        }

        // Outside mainland China, the offline tile's layout is hidden and the save-help text is
        // set from music_how_to_save.
        if(!manager.isChinaMainland()) {
            findViewById(R.id.music_offline_layout).setVisibility(View.GONE);
            TextView howToSave = findViewById(R.id.music_how_to_save);
            howToSave.setText(getString(R.string.music_how_to_save));
        }
    }

    /**
     * Handles taps on the fixed tiles. Tapping the tile that is already marked returns early, so
     * the setting is not rewritten. The local tile's state is read from its check mark's
     * visibility, because that view is not cast to MusicChannelView; the others report their own
     * selected state. Then all marks are cleared, and the matching id from -1 to -4 is stored with
     * its display name. For a view id not in the switch, the marks are cleared but nothing is
     * stored.
     */
    public void onSelected(View view){
        if(view.getId() == R.id.music_local) {
            if (isLocalMusicSelected()) {
                return;
            }
        }else{
            if(((MusicChannelView)view).isSelectedState()){
                return;
            }
        }

        initSelectedChannel();
        switch (view.getId()){
            case R.id.music_smart:
                SettingManager.getInstance()
                      .setChannel(-1,
                                  getString(R.string.music_smartmusic));
                ((MusicChannelView)view).setSelectedState(true);
                break;
            case R.id.music_love:
                SettingManager.getInstance()
                      .setChannel(-2,
                                  getString(R.string.music_mylove));
                ((MusicChannelView)view).setSelectedState(true);
                break;
            case R.id.music_offline:
                SettingManager.getInstance()
                      .setChannel(-3,
                                  getString(R.string.music_offlinemusic));
                ((MusicChannelView)view).setSelectedState(true);
                break;
            case R.id.music_local:
                SettingManager.getInstance()
                      .setChannel(-4,
                                  getString(R.string.music_local));
                setLocalMusicSelectedState(true);
                break;
            default:
                break;
        }
    }

    /**
     * Opens WebActivity with a help title and a help page address, choosing between two pages by
     * whether the stored server name equals "cn".
     */
    public void onSongs(View view){
        Intent intent = new Intent(MusicSelectActivity.this, WebActivity.class)
                .putExtra("webTitle", getString(R.string.set_help));
        if (SettingManager.getInstance().getServerName().equals("cn")) {
            intent = intent.putExtra("url","https://help.app-cn.example/knowledgebase/how-to-download-and-collect-music/");
        } else {
            intent = intent.putExtra("url","https://help.app-global.example/knowledgebase/how-to-save-your-favorite-songs/");
        }
        startActivity(intent);
    }

    /**
     *Initialize the selected channels
     */
    private void initSelectedChannel(){
        // Unmarks every server channel and refreshes the grid, then unmarks the three tiles and
        // hides the local check mark; callers mark the new pick afterwards.
        for(MusicChannel c : mChannels){
            c.setSelected(false);
        }
        mMusicAdapter.notifyDataSetChanged();
        mSmart.setSelectedState(false);
        mLove.setSelectedState(false);
        mOffline.setSelectedState(false);
        setLocalMusicSelectedState(false);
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
            case android.R.id.home:{
                onBackPressed();
                result = true;
                break;
            }
            default:{
                result = super.onOptionsItemSelected(item);
            }
        }
        VdsAgent.handleClickResult(new Boolean(result));
        return result;
    }

    /**
     * Get the data source
     */
    private List<MusicChannel> getChannels(){
        // Starts an asynchronous channel request and returns the new, still empty list at once.
        // mChannels is replaced here, so this must run before the adapter is built; otherwise the
        // adapter and the field would point at different lists.
        mChannels = new ArrayList<>();
        final String channelName = SettingManager.getInstance().getChannelName();
        HttpUtils.getInstance()
                .getChannels(new BaseCallback(MusicSelectActivity.this, false) {
                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        // After a non-successful response nothing is added, and the grid stays
                        // empty. The body is parsed into an HttpList of MusicChannel with Gson on
                        // the callback's thread; only the list change is posted to the UI thread.
                        if(response.isSuccessful()){
                            Type type = new TypeToken<HttpList<MusicChannel>>(){}.getType();
                            final HttpList<MusicChannel> result = new Gson().fromJson(response.body().string(),type);
                            // The list the adapter reads changes on the UI thread only.
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    mChannels.addAll(result.getList());
                                    for(MusicChannel c : mChannels){
                                        // The channel name stored before the request decides which
                                        // fetched channels start marked. Every channel with that
                                        // exact name is marked.
                                        if(c.getName().equals(channelName)){
                                            c.setSelected(true);
                                        }
                                    }
                                    mMusicAdapter.notifyDataSetChanged();
                                }
                            });
                        }
                        // Runs whether or not the response succeeded.
                        super.onResponse(call, response);
                    }
                });
        return mChannels;
    }

    public void onSeahorse(View view){
        startActivity(new Intent(MusicSelectActivity.this, SeahorseActivity.class));
    }

    /**
     * A tap on the local tile shows the choice dialog instead of selecting at once.
     */
    public void onLocal(View view){
        showDialogLocal(view);
    }

    /**
     * Reads the stored local music name into the local tile's label. It runs again after
     * LocalMusicActivity returns, so the label follows a new pick.
     */
    private void initLocalMusic() {
        SettingManager manager = SettingManager.getInstance();
        TextView musicName = findViewById(R.id.music_local_name);

        musicName.setText(manager.getLocalMusicName());
    }

    /**
     * The check mark's visibility is the only record of whether the local tile is selected;
     * isLocalMusicSelected reads it back. GONE also removes the mark's space.
     */
    private void setLocalMusicSelectedState(boolean state) {
        View view = findViewById(R.id.music_local_checked);
        if (state) {
            view.setVisibility(View.VISIBLE);
        } else {
            view.setVisibility(View.GONE);
        }
    }

    private boolean isLocalMusicSelected() {
        View view = findViewById(R.id.music_local_checked);
        return view.getVisibility() == View.VISIBLE ? true : false;
    }

    /**
     * Builds a list dialog whose items depend on whether a local song is stored. With an empty
     * stored name there is one item, and tapping it launches LocalMusicActivity. Otherwise index 0
     * selects the stored song by passing the tile's view to onSelected, and index 1 launches the
     * picker. Both launches use SELECT_LOCAL_MUSIC as the request code.
     */
    private void showDialogLocal(final View view) {
        AlertDialog dialog;
        if (SettingManager.getInstance().getLocalMusicName().equals("")) {
            String[] items = new String[]{
                    getString(R.string.music_local_choose_other),
            };
            dialog = new AlertDialog.Builder(this)
                .setItems(items, new DialogInterface.OnClickListener() {
                @Override
                @Instrumented
                public void onClick(DialogInterface dialogInterface, int i) {
                    VdsAgent.onClick(this, dialogInterface, i);
                    Intent intent = new Intent(MusicSelectActivity.this, LocalMusicActivity.class);
                    startActivityForResult(intent, SELECT_LOCAL_MUSIC);
                }
                }).create();
        } else {
            String[] items = new String[]{
                    getString(R.string.music_local_choose_this),
                    getString(R.string.music_local_choose_other),
            };
            dialog = new AlertDialog.Builder(this)
                .setItems(items, new DialogInterface.OnClickListener() {
                @Override
                @Instrumented
                public void onClick(DialogInterface dialogInterface, int i) {
                    VdsAgent.onClick(this, dialogInterface, i);
                    if (1 == i) {
                        Intent intent = new Intent(MusicSelectActivity.this, LocalMusicActivity.class);
                        startActivityForResult(intent, SELECT_LOCAL_MUSIC);
                    } else {
                        onSelected(view);
                    }
                }
                }).create();
        }
        dialog.show();
    }

    /**
     * Runs for any result code, including a cancel. After the label is refreshed, a stored local
     * song leads to selecting the local tile; with no stored song, the smart tile is selected
     * instead. onSelected returns early when the target tile is already marked, so in that case
     * only the label changes.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case SELECT_LOCAL_MUSIC:
                initLocalMusic();
                if (!SettingManager.getInstance().getLocalMusicName().equals("")) {
                    View view = findViewById(R.id.music_local);
                    onSelected(view);
                } else {
                    View view = findViewById(R.id.music_smart);
                    onSelected(view);
                }
                break;
            default:
                break;
        }
    }
}
