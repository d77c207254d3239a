package cn.allenex.naptime.adapter;

import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;

/**
 * Swiping a record row to the left hands its position to the listener (HistoryAdapter), which asks
 * before deleting. Month headers can't be swiped, and no row can be dragged.
 */
public class HistoryItemTouchHelperCallback extends ItemTouchHelper.Callback {

    public interface ItemTouchListener {
        void onItemDismiss(int position);
    }

    private ItemTouchListener mListener;

    public HistoryItemTouchHelperCallback(ItemTouchListener listener) {
        mListener = listener;
    }

    @Override
    public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        // HistoryAdapter's view types are its Tag ordinals.
        if (viewHolder.getItemViewType() != HistoryAdapter.Tag.HISTORY.ordinal()) {
            return 0;
        }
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
