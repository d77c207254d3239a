package cn.allenex.naptime.adapter;

import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;

/**
 * Swiping a song row to the left hands its position to the listener (SongsAdapter), which asks
 * before deleting. Rows can't be dragged.
 */
public class MusicItemTouchHelperCallback extends ItemTouchHelper.Callback {

    public interface ItemTouchListener {
        void onItemDismiss(int position);
    }

    private ItemTouchListener mListener;

    public MusicItemTouchHelperCallback(ItemTouchListener listener) {
        mListener = listener;
    }

    @Override
    public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        return makeMovementFlags(0, ItemTouchHelper.LEFT);
    }

    @Override
    public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
        return false;
    }

    @Override
    public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
        mListener.onItemDismiss(viewHolder.getAdapterPosition());
    }
}
