/*
 * Shows the current user's saved records as one list split into monthly sections.
 * initHistoryRecords fills two lists in step: the items, each either a "year-month" header String
 * or a Record, and a tag per item saying which it is. The same index in both lists therefore
 * describes one row. Both lists go to HistoryAdapter, and an ItemTouchHelper built from
 * HistoryItemTouchHelperCallback adds touch gestures on the rows.
 */
package cn.allenex.naptime.activity;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.MenuItem;

import cn.allenex.naptime.R;
import cn.allenex.naptime.adapter.HistoryAdapter;
import cn.allenex.naptime.adapter.HistoryItemTouchHelperCallback;
import cn.allenex.naptime.model.Record;
import cn.allenex.naptime.persistence.RecordDao;
import cn.allenex.naptime.persistence.UserDao;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class HistoryActivity extends AppCompatActivity {

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_history);
        initToolBar();
        initViews();
    }

    private void initToolBar() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(getString(R.string.data_history));
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if(item.getItemId() == android.R.id.home){
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void initViews() {
        initRecyclerview();
    }

    private void initRecyclerview() {
        List<Object> list = new ArrayList<>();
        List<HistoryAdapter.Tag> tags = new ArrayList<>();
        initHistoryRecords(list, tags);
        RecyclerView recyclerView = findViewById(R.id.history_recyclerview);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setHasFixedSize(true);
        HistoryAdapter historyAdapter = new HistoryAdapter(this, list, tags);
        recyclerView.setAdapter(historyAdapter);

        ItemTouchHelper.Callback callback = new HistoryItemTouchHelperCallback(historyAdapter);
        ItemTouchHelper itemTouchHelper = new ItemTouchHelper(callback);
        itemTouchHelper.attachToRecyclerView(recyclerView);
    }

    private void initHistoryRecords(List<Object> list, List<HistoryAdapter.Tag> tags) {
        String tmp_date = "";
        String now_date = "";
        RecordDao dao = new RecordDao(this);
        //查询该用户的记录
        List<Record> records = dao.listByUserId(new UserDao(this).getUser().getUserID());
        // A null or empty result leaves both lists empty, so the adapter gets empty lists rather
        // than null ones.
        if (records == null || records.isEmpty()){
            return;
        }
        //遍历record，按月分组
        Calendar cal = Calendar.getInstance();
        for (Record record : records) {
            Date start = record.getStartTime();
            cal.setTime(start);
            // Calendar.MONTH counts from 0, hence the +1. The month is not zero-padded, so month
            // index 2 becomes "-3" after the year.
            now_date = cal.get(Calendar.YEAR) + "-"+(cal.get(Calendar.MONTH)+1);
            // A header is added whenever the month differs from the previous record's, and
            // tmp_date starts empty so the first record always gets one. Records from the same
            // month must be adjacent, or that month gets a second header. Example: months 1, 1, 3
            // give header, record, record, header, record.
            if (!now_date.equals(tmp_date)){
                list.add(now_date);
                tags.add(HistoryAdapter.Tag.GROUP);
            }
            tmp_date = now_date;//同样月份的跳过group
            list.add(record);
            tags.add(HistoryAdapter.Tag.HISTORY);
        }
    }
}
