/*
 * Checks which moves two swipe-to-delete callbacks allow for RecyclerView rows, under Robolectric.
 * Each callback reports its moves as one packed flags integer. The two helpers at the end split
 * that integer into its swipe byte and its drag byte, and the tests compare those with
 * ItemTouchHelper.LEFT or zero.
 */
package cn.allenex.naptime.adapter;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

/**
 * Which rows the swipe-to-delete callbacks let move: a swipe to the left, never a drag.
 */
@RunWith(RobolectricTestRunner.class)
public class ItemTouchHelperCallbackTest {
    private final Context mContext = RuntimeEnvironment.getApplication();

    @Test
    public void songRowsSwipeLeftOnly() {
        // RecyclerView.ViewHolder is abstract, so an empty anonymous subclass wraps a bare View to
        // act as a song row.
        RecyclerView.ViewHolder row = new RecyclerView.ViewHolder(new View(mContext)) {
        };
        // The item listener does nothing here, because only the flags are asserted.
        int flags = new MusicItemTouchHelperCallback(position -> {
        }).getMovementFlags(new RecyclerView(mContext), row);

        assertEquals(ItemTouchHelper.LEFT, swipe(flags));
        assertEquals(0, drag(flags));
    }

    @Test
    public void historyRecordRowsSwipeButMonthHeadersDoNot() {
        HistoryAdapter adapter = new HistoryAdapter(mContext, new ArrayList<>(), new ArrayList<>());
        RecyclerView list = new RecyclerView(mContext);
        list.setLayoutManager(new LinearLayoutManager(mContext));
        HistoryItemTouchHelperCallback callback = new HistoryItemTouchHelperCallback(adapter);

        // Each row is built by the adapter itself from the view type, so the callback sees the
        // same holder classes the list would create.
        int record = callback.getMovementFlags(list, adapter.createViewHolder(list, HistoryAdapter.Tag.HISTORY.ordinal()));
        int header = callback.getMovementFlags(list, adapter.createViewHolder(list, HistoryAdapter.Tag.GROUP.ordinal()));

        assertEquals(ItemTouchHelper.LEFT, swipe(record));
        assertEquals(0, drag(record));
        // The header's whole flags value is zero, so no direction is set in any byte.
        assertEquals(0, header);
    }

    /**
     * In the layout of ItemTouchHelper.makeMovementFlags, byte 1 holds the swipe directions and
     * byte 2 the drag ones. For example, swipe LEFT (4) alone packs to 0x404, and this returns 4.
     */
    private static int swipe(int flags) {
        return (flags >> 8) & 0xFF;
    }

    private static int drag(int flags) {
        return (flags >> 16) & 0xFF;
    }
}
