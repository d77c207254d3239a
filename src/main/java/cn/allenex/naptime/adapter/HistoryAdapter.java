/*
 * Shows month headers (String entries), each followed by its records (Record entries), in a
 * RecyclerView. Tapping a header collapses or expands its records, and swiping a record starts a
 * delete. Two lists are kept: mRecords is the full list passed in, and mCurRecords is the shown
 * copy, from which collapsed records are removed. View positions always index mCurRecords, and
 * expanding copies a range back from mRecords. A confirmed delete asks the server first; on
 * success the local row is deleted, otherwise it is flagged as deleted, and in both cases the
 * record and any emptied header leave both lists.
 */
package cn.allenex.naptime.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import cn.allenex.naptime.R;
import cn.allenex.naptime.activity.DataActivity;
import cn.allenex.naptime.activity.HomeActivity;
import cn.allenex.naptime.http.HttpUtils;
import cn.allenex.naptime.model.Record;
import cn.allenex.naptime.persistence.RecordDao;
import cn.allenex.naptime.persistence.UserDao;

import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

public class HistoryAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements HistoryItemTouchHelperCallback.ItemTouchListener {

    /**
     * Item view types are the ordinals of this enum; getItemViewType maps Record entries to
     * HISTORY and every other entry to GROUP.
     */
    public enum Tag {GROUP, HISTORY}

    private Context mContext;
    /**
     * Full list in header-then-records order; the caller's reference is kept, so the deletions
     * below change the caller's list as well.
     */
    private List<Object> mRecords;
    /**
     * Shown list; it starts as a copy of every entry, so every group begins expanded.
     */
    private List<Object> mCurRecords = new ArrayList<>();

    /**
     * The tags argument is neither stored nor read.
     */
    public HistoryAdapter(Context context, List<Object> records, List<Tag> tags) {
        mContext = context;
        mRecords = records;
        mCurRecords.addAll(records);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder holder;
        // viewType comes from getItemViewType, so a Record position gets the history layout and
        // any other position gets the group layout.
        if (Tag.HISTORY.ordinal() == viewType) {
            View view = LayoutInflater.from(mContext).inflate(R.layout.item_history, parent, false);
            holder = new HistoryHolder(view);
        } else {
            View view = LayoutInflater.from(mContext).inflate(R.layout.item_group, parent, false);
            holder = new GroupHolder(view);
        }
        return holder;
    }
    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
        holder.itemView.setBackgroundResource(R.drawable.touch_ripple);
        // A new listener is set on every bind; it reads holder.getLayoutPosition() at click time
        // rather than the bound position, because inserts and removals shift rows after binding.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            @Instrumented
            public void onClick(View view) {
                VdsAgent.onClick(this, view);
                if (holder instanceof GroupHolder) {
                    int cur = holder.getLayoutPosition();
                    // getLastHistoryIndex returns cur itself when the next shown entry is not a
                    // Record, which is how the collapsed state is recognised.
                    int indexLast = getLastHistoryIndex(cur);
                    if (indexLast != cur) {
                        // group is expanded: collapse it
                        for (int i = cur + 1; i <= indexLast; i++) {
                            // Removing at cur + 1 each time works because every removal shifts the
                            // next record into that slot. Example: header at 2 with records at
                            // 3..5 gives indexLast 5, three removals at index 3, and a notified
                            // range of (3, 3).
                            mCurRecords.remove(cur + 1);
                        }
                        ((GroupHolder) holder).shrink.setRotation(0);
                        notifyItemRangeRemoved(cur + 1, indexLast - cur);
                    } else {
                        // group is collapsed: re-insert its records from the full list
                        int start = getCurMonthIndex(((GroupHolder) holder).month.getText().toString());
                        // The header text is looked up in mRecords because its index there differs
                        // from cur once other groups are collapsed.
                        int last = getLastHistoryIndexOfAll(start);
                        for (int i = start + 1, curIndex = cur + 1; i <= last; i++) {
                            mCurRecords.add(curIndex++, mRecords.get(i));
                        }
                        // last - start is the number of records copied. Example: a header at 7 in
                        // mRecords with records at 8..10 inserts 3 rows after cur.
                        notifyItemRangeInserted(cur + 1, last - start);
                        ((GroupHolder) holder).shrink.setRotation(90);
                    }
                } else {
                    Intent intent = new Intent(mContext, DataActivity.class);
                    // The tapped record's ID is passed to DataActivity under the extra "recordId".
                    intent.putExtra("recordId", ((Record) mCurRecords.get(holder.getLayoutPosition())).getRecordID());
                    mContext.startActivity(intent);
                }
            }
        });
        if (holder instanceof GroupHolder) {
            ((GroupHolder) holder).month.setText((String) mCurRecords.get(position));
            // The arrow is turned 90 when the next shown entry is a record (expanded) and 0 when
            // it is a header or the header is the last entry.
            if (mCurRecords.size() > position + 1 && !(mCurRecords.get(position + 1) instanceof String)) {
                ((GroupHolder) holder).shrink.setRotation(90);
            } else {
                ((GroupHolder) holder).shrink.setRotation(0);
            }
        } else {
            HistoryHolder historyHolder = (HistoryHolder) holder;
            Record record = (Record) mCurRecords.get(position);
            historyHolder.duration.setText(record.getDurationInMinute() + mContext.getResources().getString(R.string.minute));
            historyHolder.score.setText(record.getScore() + mContext.getResources().getString(R.string.score));
            historyHolder.date.setText(record.getStartTimeFormat("MM.dd HH:mm"));
        }
    }

    /**
     * Walks mCurRecords from cur + 1 while the entries are Records and returns the last such
     * index, or cur if there are none. Example: size 5 with records at 3 and 4 after cur 2 ends
     * the loop at 5 and returns 4.
     */
    private int getLastHistoryIndex(int cur) {
        int i = cur + 1;
        for (; i < mCurRecords.size(); i++) {
            if (!(mCurRecords.get(i) instanceof Record)) {
                break;
            }
        }
        return i - 1;
    }

    /**
     * Same walk as getLastHistoryIndex, but over the full list mRecords, giving the end of a
     * group's records whether or not they are shown.
     */
    private int getLastHistoryIndexOfAll(int cur) {
        int i = cur + 1;
        for (; i < mRecords.size(); i++) {
            if (!(mRecords.get(i) instanceof Record)) {
                break;
            }
        }
        return i - 1;
    }

    /**
     * Returns the index in mRecords of the first header equal to month, or -1 when no header
     * matches.
     */
    private int getCurMonthIndex(String month) {
        for (Object record : mRecords) {
            if (record instanceof String) {
                if (month.equals(record)) {
                    return mRecords.indexOf(record);
                }
            }
        }
        return -1;
    }

    @Override
    public int getItemCount() {
        return mCurRecords.size();
    }

    @Override
    public int getItemViewType(int position) {
        return mCurRecords.get(position) instanceof Record ? Tag.HISTORY.ordinal() : Tag.GROUP.ordinal();
    }
    @Override
    public void onItemDismiss(final int position) {
        AlertDialog dialog = new AlertDialog.Builder(mContext)
                .setMessage(mContext.getString(R.string.delete_confirm))
                .setNegativeButton(mContext.getString(R.string.clock_cancel), new DialogInterface.OnClickListener() {
                    @Override
                    @Instrumented
                    public void onClick(DialogInterface dialog, int which) {
                        VdsAgent.onClick(this, dialog, which);
                        notifyItemChanged(position);
                    }
                })
                .setPositiveButton(mContext.getString(R.string.clock_confirm), new DialogInterface.OnClickListener() {
                    @Override
                    @Instrumented
                    public void onClick(DialogInterface dialog, int which) {
                        VdsAgent.onClick(this, dialog, which);
                        // The record is read at the swiped position, and both callbacks below act
                        // on that same position.
                        HttpUtils.getInstance().deleteRecord(((Record) mCurRecords.get(position)).getRecordID(), new Callback() {
                            // The answer comes on an OkHttp thread; the list is changed on the main
                            // thread, as RecyclerView requires.
                            @Override
                            public void onFailure(Call call, IOException e) {
                                ((Activity) mContext).runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        deleteRecordOffline(position);
                                    }
                                });
                            }

                            @Override
                            public void onResponse(Call call, final Response response) throws IOException {
                                ((Activity) mContext).runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (response.isSuccessful()) {
                                            deleteRecordOnline(position);
                                        } else {
                                            deleteRecordOffline(position);
                                        }
                                    }
                                });
                                // The response is closed here on the network thread; the posted
                                // Runnable reads only the status code.
                                response.close();
                            }
                        });
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        notifyItemChanged(position);
                    }
                })
                .create();
        dialog.show();
    }

    /**
     * Used when the server call fails or answers with an error. The record stays in the local
     * store with its flag set to delete for the current user, and it leaves both lists.
     */
    private void deleteRecordOffline(int position) {
        Record record = (Record) mCurRecords.get(position);
        record.setIsDelete(Record.Flag.delete);
        new RecordDao(mContext).updateFlag(
                new UserDao(mContext).getUser().getUserID(),
                ((Record) mCurRecords.get(position)).getRecordID(),
                record.getFlag());
        // The entry is removed from mRecords by object before it is removed from mCurRecords,
        // because this line still reads it at position.
        mRecords.remove(mCurRecords.get(position));
        mCurRecords.remove(position);
        notifyItemRemoved(position);
        // deleteGroup gets the index the record had; the entry now there is the one that followed
        // it, if any.
        deleteGroup(position);
    }

    /**
     * Used after the server confirms the delete: the local row for this user is removed, then the
     * same list updates as the offline path follow.
     */
    private void deleteRecordOnline(int position) {
        new RecordDao(mContext).deleteByRecordId(
                new UserDao(mContext).getUser().getUserID(),
                ((Record) mCurRecords.get(position)).getRecordID());
        mRecords.remove(mCurRecords.get(position));
        mCurRecords.remove(position);
        notifyItemRemoved(position);
        deleteGroup(position);
    }

    // removes the month header when its last record was deleted
    private void deleteGroup(int position) {
        // A header is left empty when the entry before the removed record is not a Record and the
        // entry now at position is either missing or also not a Record. Example: deleting r1 from
        // [Jan, r1, Feb] leaves [Jan, Feb]; index 0 and index 1 are both headers, so Jan is
        // removed.
        if (!(mCurRecords.get(position - 1) instanceof Record)
                && (position >= mCurRecords.size() || !(mCurRecords.get(position) instanceof Record))) {
            mRecords.remove(mCurRecords.get(position - 1));
            mCurRecords.remove(position - 1);
            notifyItemRemoved(position - 1);
        }
        // Once nothing is shown, HomeActivity is started with the extra relaxValid set to true.
        if (mCurRecords.isEmpty()) {
            mContext.startActivity(new Intent(mContext, HomeActivity.class)
                    .putExtra("relaxValid", true));
        }
    }

    /**
     * Holds the duration, date and score text views of one record row; onBindViewHolder fills
     * them.
     */
    public class HistoryHolder extends RecyclerView.ViewHolder {
        private TextView score;
        private TextView date;
        private TextView duration;

        public HistoryHolder(View itemView) {
            super(itemView);
            duration = itemView.findViewById(R.id.history_duration);
            date = itemView.findViewById(R.id.history_date);
            score = itemView.findViewById(R.id.history_score);
        }
    }

    /**
     * Holds a header's month label and the arrow that onBindViewHolder and the click handler
     * rotate between 0 and 90.
     */
    public class GroupHolder extends RecyclerView.ViewHolder {
        private TextView month;
        private ImageView shrink;

        public GroupHolder(View itemView) {
            super(itemView);
            month = itemView.findViewById(R.id.group_month);
            shrink = itemView.findViewById(R.id.group_shrink);
        }
    }
}
