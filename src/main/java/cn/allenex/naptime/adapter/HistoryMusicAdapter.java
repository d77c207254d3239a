/*
 * Backs a ListView of played songs, each row holding a title, a like toggle, a playing animation
 * and a download button. Rows are recycled through HistoryMusicHolder tags, and every getView call
 * rebinds the listeners for the current position. Downloads go through FileUtil or an HTTP fetch
 * that reports progress to the button, with a prompt on mobile data until consent is saved;
 * finished downloads are recorded in MusicDownloadedDao. Likes are stored in MusicLikeDao and sent
 * to the server. mPosition and mLastLottie track the last tapped row, so the previous animation is
 * stopped on a new tap.
 */
package cn.allenex.naptime.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cn.allenex.naptime.R;
import cn.allenex.naptime.file.FileUtil;
import cn.allenex.naptime.http.BaseCallback;
import cn.allenex.naptime.http.HttpUtils;
import cn.allenex.naptime.model.HistoryMusic;
import cn.allenex.naptime.model.Music;
import cn.allenex.naptime.persistence.MusicDownloadedDao;
import cn.allenex.naptime.persistence.MusicLikeDao;
import cn.allenex.naptime.player.MusicProvider;
import cn.allenex.naptime.player.UrlHelper;
import cn.allenex.naptime.setting.SettingManager;
import cn.allenex.naptime.utils.NetworkState;
import cn.allenex.naptime.view.DownloadButton;

import com.airbnb.lottie.LottieAnimationView;
import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;

import java.io.IOException;
import java.util.List;

import okhttp3.Call;
import okhttp3.Response;

public class HistoryMusicAdapter extends BaseAdapter {
    private Context mContext;
    private List<HistoryMusic> mMusics;
    private OnClickListener mOnClickListener;
    /**
     * Position of the last tapped row, or -1 before any tap.
     */
    private int mPosition = -1;
    /**
     * Downloaded songs, read once when the adapter is built; songs that finish downloading later
     * are written to the store in onFinish but not added here.
     */
    private List<Music> mMusicsDownloaded;
    /**
     * Animation view of the last tapped row; it is paused and hidden on the next tap.
     */
    private LottieAnimationView mLastLottie;

    public HistoryMusicAdapter(Context context, List<HistoryMusic> musics, OnClickListener listener) {
        mOnClickListener = listener;
        mContext = context;
        mMusics = musics;
        mMusicsDownloaded = new MusicDownloadedDao(context).find();
    }

    @Override
    public int getCount() {
        return mMusics.size();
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
    public View getView(final int position, View convertView, ViewGroup parent) {
        HistoryMusicHolder holder;
        // With no view to reuse, the layout is inflated and its views are stored in a new holder
        // kept as the tag; otherwise the holder is taken from the tag.
        if (convertView == null) {
            holder = new HistoryMusicHolder();
            convertView = LayoutInflater.from(mContext).inflate(R.layout.item_historymusic, parent, false);
            holder.downloadButton = convertView.findViewById(R.id.historymusic_download);
            holder.description = convertView.findViewById(R.id.historymusic_this);
            holder.name = convertView.findViewById(R.id.historymusic_name);
            holder.image = convertView.findViewById(R.id.historymusic_like);
            holder.lottie = convertView.findViewById(R.id.historymusic_lottie);
            convertView.setTag(holder);
        } else {
            holder = (HistoryMusicHolder) convertView.getTag();
        }
        // When SettingManager reports a region outside mainland China, the download button is
        // hidden.
        if (!SettingManager.getInstance().isChinaMainland()) {
            holder.downloadButton.setVisibility(View.GONE);
        }
        // Final copy so the listeners below can reach this row's views after getView returns.
        final HistoryMusicHolder itemHolder = holder;
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            @Instrumented
            public void onClick(View v) {
                VdsAgent.onClick(this, v);
                // Taps do nothing when no listener was passed. Otherwise the previous animation
                // stops, this row's animation starts, and only then is the listener told the
                // position.
                if(mOnClickListener != null) {
                    if(mLastLottie != null) {
                        mLastLottie.pauseAnimation();
                        mLastLottie.setVisibility(View.INVISIBLE);
                    }
                    mPosition = position;
                    mLastLottie = itemHolder.lottie;
                    itemHolder.lottie.playAnimation();
                    itemHolder.lottie.setVisibility(View.VISIBLE);
                    mOnClickListener.onClick(position);
                }
            }
        });
        // The state set here is replaced by the check on MusicProvider's current song further
        // down.
        if(position == mPosition) {
            holder.lottie.setVisibility(View.VISIBLE);
        } else {
            holder.lottie.setVisibility(View.INVISIBLE);
        }
        holder.name.setText(mMusics.get(position).getTitle());

        // The HistoryMusic element is used through its Music type for the download and like
        // handling.
        final Music music = mMusics.get(position);
        final DownloadButton button = holder.downloadButton;
        // A song counts as downloaded only when it is both in the downloaded list and found by
        // FileUtil.isDownloaded; the button then shows full progress. Otherwise it is set to
        // DOWNLOAD and its onClick is called on itself, the same pair used after a refused or
        // failed download.
        if (mMusicsDownloaded != null && isExisted(music) && FileUtil.isDownloaded(music)) {
            button.setState(DownloadButton.State.DOWNLOAD);
            button.setProgress(100);
        } else {
            button.setState(DownloadButton.State.DOWNLOAD);
            button.onClick(button);
        }
        button.setOnDownloadListener(new DownloadButton.OnDownloadListener() {
            @Override
            public void onStart() {
                // Other connection types download at once; on mobile data, confirming saves
                // consent in SettingManager so later downloads skip the dialog, and cancelling
                // resets the button.
                if (NetworkState.getConnectedType(mContext) == ConnectivityManager.TYPE_MOBILE) {
                    // on mobile data, ask once before downloading
                    if (!SettingManager.getInstance().getDataDownload()) {
                        AlertDialog dialog = new AlertDialog.Builder(mContext)
                                .setMessage(mContext.getString(R.string.history_mobile_network_download_description))
                                .setNegativeButton(mContext.getString(R.string.clock_cancel), new DialogInterface.OnClickListener() {
                                    @Override
                                    @Instrumented
                                    public void onClick(DialogInterface dialog, int which) {
                                        VdsAgent.onClick(this, dialog, which);
                                        button.setState(DownloadButton.State.DOWNLOAD);
                                        button.onClick(button);
                                    }
                                })
                                .setPositiveButton(mContext.getString(R.string.clock_confirm), new DialogInterface.OnClickListener() {
                                    @Override
                                    @Instrumented
                                    public void onClick(DialogInterface dialog, int which) {
                                        VdsAgent.onClick(this, dialog, which);
                                        SettingManager.getInstance().setDataDownload(true);
                                        download(button, music);
                                    }
                                })
                                .create();
                        dialog.show();
                    } else {
                        download(button, music);
                    }
                } else {
                    download(button, music);
                }
            }

            @Override
            public void onFinish() {
                // A finished download is written to the downloaded store.
                new MusicDownloadedDao(mContext).create(music);
            }

            @Override
            public void onCancel() {

            }
        });
        // Because this check runs last, the row holding MusicProvider's current song plays the
        // animation, and on every other row it is paused and hidden.
        if(MusicProvider.getInstance().getCurMusic() != null && music.getMusicID() == MusicProvider.getInstance().getCurMusic().getMusicID()) {
            holder.lottie.setVisibility(View.VISIBLE);
            holder.lottie.playAnimation();
        } else {
            holder.lottie.setVisibility(View.INVISIBLE);
            holder.lottie.pauseAnimation();
        }
        // The icon shows whether MusicLikeDao has a row for the song's ID.
        final MusicLikeDao dao = new MusicLikeDao(mContext);
        holder.image.setImageResource(dao.findById(music.getMusicID()) != null ? R.mipmap.ic_like_checked : R.mipmap.ic_like);
        holder.image.setOnClickListener(new View.OnClickListener() {
            @Override
            @Instrumented
            public void onClick(View v) {
                VdsAgent.onClick(this, v);
                // The local like state and store change first, then the server is told. The new
                // state is the opposite of the stored one, which the icon shows. The icon is set
                // through itemHolder because this listener outlives the bind call.
                music.setLiked(dao.findById(music.getMusicID()) == null);
                if (music.isLiked()) {
                    dao.create(music);
                    itemHolder.image.setImageResource(R.mipmap.ic_like_checked);
                    HttpUtils.getInstance().musicLike(music.getMusicID(), new BaseCallback((Activity) mContext));
                } else {
                    dao.deleteById(music.getMusicID());
                    itemHolder.image.setImageResource(R.mipmap.ic_like);
                    HttpUtils.getInstance().musicUnlike(music.getMusicID(), new BaseCallback((Activity) mContext));
                }
            }
        });
        return convertView;
    }

    /**
     * When FileUtil.downloadMusic(music) returns false, the file is fetched from music.getPath()
     * and saved under the name that UrlHelper.getFileName gives; when it returns true, the button
     * is just set to full progress.
     */
    private void download(final DownloadButton button, final Music music) {
        if (!FileUtil.downloadMusic(music)) {
            HttpUtils.getInstance().downloadFile(music.getPath(), new BaseCallback((Activity) mContext) {
                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    // saveMusic runs on the OkHttp callback thread, so each progress percent is
                    // posted to the main thread before it reaches the button.
                    FileUtil.saveMusic(response, UrlHelper.getFileName(music.getPath()), new FileUtil.OnProgressListener() {
                        @Override
                        public void onProgress(final int percent) {
                            ((Activity) mContext).runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    button.setProgress(percent);
                                }
                            });
                        }
                    });
                }

                @Override
                public void onFailure(Call call, IOException e) {
                    // BaseCallback's own failure handling runs first; then the button is reset on
                    // the main thread.
                    super.onFailure(call, e);
                    ((Activity) mContext).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            button.setState(DownloadButton.State.DOWNLOAD);
                            button.onClick(button);
                        }
                    });
                }
            });
        } else {
            button.setProgress(100);
        }
    }
    /**
     * Linear search by music ID; mMusicsDownloaded must not be null, which getView checks before
     * calling this.
     */
    private boolean isExisted(Music cur) {
        for (Music music : mMusicsDownloaded) {
            if (cur.getMusicID() == music.getMusicID()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Views of one row, kept as the row view's tag so a recycled row skips findViewById.
     */
    public class HistoryMusicHolder {
        private TextView description;
        private TextView name;
        private ImageView image;
        private LottieAnimationView lottie;
        private DownloadButton downloadButton;
    }

    /**
     * Receives the position of a tapped row.
     */
    public interface OnClickListener {
        void onClick(int position);
    }
}
