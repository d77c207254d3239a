/*
 * Lists songs by title, marks the row tapped for playback with a Lottie animation, and hands taps
 * and confirmed swipe deletions to an OnMusicListener. mPosition and mLastLottie hold the playing
 * row: a tap stops the old animation, records the row, starts its animation and calls onPlay, and
 * binding shows the animation only where position equals mPosition. A swipe opens a confirmation
 * dialog; confirming calls onDelete and removes the item, while cancelling redraws the row.
 */
package cn.allenex.naptime.adapter;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.allenex.naptime.R;
import cn.allenex.naptime.model.Music;

import com.airbnb.lottie.LottieAnimationView;
import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;

import java.util.ArrayList;
import java.util.List;

public class SongsAdapter extends RecyclerView.Adapter<SongsAdapter.SongMusicHolder>
        implements MusicItemTouchHelperCallback.ItemTouchListener {

    /**
     * Position of the row last tapped for playback; -1 marks none, so no bound row matches it.
     */
    private int mPosition = -1;
    /**
     * Kept as passed in, not copied; a confirmed deletion removes items from this list directly.
     */
    private List<? extends Music> mMusics;
    private Context mContext;
    private OnMusicListener mOnMusicListener;
    private LottieAnimationView mLastLottie;

    public SongsAdapter(Context context, List<? extends Music> musics, OnMusicListener onMusicListener) {
        mContext = context;
        mMusics = musics;
        mOnMusicListener = onMusicListener;
        // A null list becomes empty so getItemCount returns 0.
        if (mMusics == null) {
            mMusics = new ArrayList<>();
        }
    }


    @Override
    public SongMusicHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(mContext).inflate(R.layout.item_downloaded, parent, false);
        return new SongMusicHolder(view);
    }

    @Override
    public void onBindViewHolder(final SongMusicHolder holder, final int position) {
        holder.name.setText(mMusics.get(position).getTitle());
        // Set on every bind, replacing the previous row's listener; it reads the holder's position
        // at tap time, not the bound position.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            @Instrumented
            public void onClick(View v) {
                VdsAgent.onClick(this, v);
                if (mOnMusicListener != null) {
                    if (mLastLottie != null) {
                        mLastLottie.pauseAnimation();
                        mLastLottie.setVisibility(View.INVISIBLE);
                    }
                    // The holder's current position is recorded (rows below a removed one are not
                    // bound again), so rebinding keeps the animation on the playing row.
                    mPosition=holder.getAdapterPosition();
                    mLastLottie = holder.lottie;
                    holder.lottie.playAnimation();
                    holder.lottie.setVisibility(View.VISIBLE);
                    // onPlay gets the item at the row's current position, read after mPosition is
                    // updated.
                    mOnMusicListener.onPlay(mMusics.get(mPosition));
                }
            }
        });
        // Visibility is set both ways because a recycled holder keeps its previous row's state;
        // e.g. with mPosition 3 only row 3 shows the animation, and with -1 no row does.
        if (position==mPosition) {
            holder.lottie.setVisibility(View.VISIBLE);
        } else {
            holder.lottie.setVisibility(View.INVISIBLE);
        }

    }

    @Override
    public int getItemCount() {
        return mMusics.size();
    }

    /**
     * Called by the item-touch callback when a row is swiped; the item stays in the list until the
     * user confirms.
     */
    @Override
    public void onItemDismiss(final int position) {
        AlertDialog dialog = new AlertDialog.Builder(mContext)
                .setMessage(mContext.getString(R.string.delete_confirm))
                .setNegativeButton(mContext.getString(R.string.clock_cancel), new DialogInterface.OnClickListener() {
                    @Override
                    @Instrumented
                    public void onClick(DialogInterface dialog, int which) {
                        VdsAgent.onClick(this, dialog, which);
                        // The item was never removed, so rebinding the row brings the swiped-out
                        // view back.
                        notifyItemChanged(position);
                    }
                })
                .setPositiveButton(mContext.getString(R.string.clock_confirm), new DialogInterface.OnClickListener() {
                    @Override
                    @Instrumented
                    public void onClick(DialogInterface dialog, int which) {
                        VdsAgent.onClick(this, dialog, which);
                        if (mOnMusicListener != null) {
                            // onDelete receives the item before it leaves the list.
                            mOnMusicListener.onDelete(mMusics.get(position));
                            mMusics.remove(position);
                            notifyItemRemoved(position);
                            // The playing row moves up with the rows below the removed one.
                            if (position < mPosition) {
                                mPosition--;
                            }

                        }
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Closing the dialog by back or an outside touch is treated like Cancel,
                        // putting the row back.
                        notifyItemChanged(position);
                    }
                }).create();//创建对话框
        dialog.show();//显示对话框
    }

    public class SongMusicHolder extends RecyclerView.ViewHolder {
        private LottieAnimationView lottie;
        private TextView name;

        public SongMusicHolder(View itemView) {
            super(itemView);
            name = itemView.findViewById(R.id.downloaded_name);
            lottie = itemView.findViewById(R.id.downloaded_lottie);

        }
    }

    /**
     * onPlay fires on a row tap, onDelete after a deletion is confirmed.
     */
    public interface OnMusicListener {

        void onPlay(Music music);

        void onDelete(Music music);
    }
}
