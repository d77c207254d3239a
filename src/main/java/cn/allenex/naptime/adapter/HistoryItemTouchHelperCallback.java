package cn.allenex.naptime.adapter;

import android.support.v7.widget.RecyclerView;

/**
 * Swiping a record row to the left hands its position to the listener (HistoryAdapter), which asks
 * before deleting. Month headers can't be swiped, and no row can be dragged.
 */
public class HistoryItemTouchHelperCallback extends MusicItemTouchHelperCallback {

    public interface ItemTouchListener extends MusicItemTouchHelperCallback.ItemTouchListener {
    }

    public HistoryItemTouchHelperCallback(ItemTouchListener listener) {
        super(listener);
    }

    @Override
    public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        // HistoryAdapter's view types are its Tag ordinals.
        if (viewHolder.getItemViewType() != HistoryAdapter.Tag.HISTORY.ordinal()) {
            return 0;
        }
        return super.getMovementFlags(recyclerView, viewHolder);
    }
}
