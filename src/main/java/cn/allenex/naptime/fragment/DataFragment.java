/*
 * Hosts the data screen: a toolbar titled with the newest record's date and a DataContentFragment
 * placed in R.id.data_content, which shows that newest record. onCreateView builds this once and
 * starts a server sync; when the record request reports finish, a one-second timer sets
 * isNeedUpdte and calls setUserVisibleHint(true) on the UI thread. setUserVisibleHint and onResume
 * compare the stored record with the newest one and rebuild the toolbar and content fragment when
 * it changed. initRecord also toggles the demo banner, so it must run after self is inflated.
 */
package cn.allenex.naptime.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import cn.allenex.naptime.R;
import cn.allenex.naptime.activity.HistoryActivity;
import cn.allenex.naptime.model.Record;
import cn.allenex.naptime.model.User;
import cn.allenex.naptime.persistence.RecordDao;
import cn.allenex.naptime.persistence.UserDao;
import cn.allenex.naptime.utils.SyncManager;

import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

@Instrumented
public class DataFragment extends Fragment {

    private static final int REQ_RECORD_COUNT = 20;

    /**
     * Inflated view, reused across onCreateView calls; initRecord reads the demo banner from it.
     */
    private View self;
    /**
     * Current content fragment; replaced by a new instance on each rebuild and used by
     * scrollToBottom.
     */
    private DataContentFragment mDataContentFragment;

    private Record mRecord;
    /**
     * Forces the next setUserVisibleHint call to reload and rebuild whatever the visibility flag;
     * cleared as soon as it is used.
     */
    private boolean isNeedUpdte = false;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        if (null == self) {
            self = LayoutInflater.from(getActivity()).inflate(R.layout.fragment_data, container, false);
            mRecord = initRecord();
            // The options menu is shown only when the record id is not 0.
            setHasOptionsMenu(0 != mRecord.getRecordID());
            initToolBar(self);
            initContentFragment();
            initData();
        }
        if (null != self.getParent()) {
            ViewGroup parent = (ViewGroup) self.getParent();
            parent.removeView(self);
        }
        return self;
    }


    @Override
    public void onResume() {
        VdsAgent.onFragmentResume(this);
        super.onResume();
        // The id is taken before initRecord runs, so the comparison below is between the shown
        // record and the newest stored one.
        long curRecordId = mRecord.getRecordID();
        Record record = initRecord();
        // A rebuild is requested only when the newest record differs and belongs to the same user
        // id as the shown one.
        if (curRecordId != record.getRecordID()
                && mRecord.getUserID() == record.getUserID()) {
            isNeedUpdte = true;
            setUserVisibleHint(true);
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        VdsAgent.setFragmentUserVisibleHint(this, isVisibleToUser);
        // Reloads when the page becomes visible while showing a record with id 0 or less, or when
        // a rebuild was flagged.
        if ((isVisibleToUser && null != mRecord && 0 >= mRecord.getRecordID()) || isNeedUpdte) {
            isNeedUpdte = false;
            mRecord = initRecord();
            // When the reload still has id 0 the screen is left as it was, apart from the demo
            // banner that initRecord already updated.
            if (0 != mRecord.getRecordID()) {
                setHasOptionsMenu(0 != mRecord.getRecordID());
                initToolBar(self);
                initContentFragment();
            }
        }
    }

    public void scrollToBottom() {
        mDataContentFragment.scrollToBottom();
    }

    private void initContentFragment() {
        FragmentManager fm = getActivity().getSupportFragmentManager();
        mDataContentFragment = new DataContentFragment();
        // commitAllowingStateLoss lets the swap happen even after the activity has saved its
        // state, such as from the sync callback.
        fm.beginTransaction().replace(R.id.data_content, mDataContentFragment).commitAllowingStateLoss();
    }

    //初始化ToolBar
    private void initToolBar(View self) {
        Toolbar toolbar = self.findViewById(R.id.toolbar);
        toolbar.setBackgroundColor(getActivity().getResources().getColor(R.color.colorStatisticHeader));
        Calendar cal = Calendar.getInstance();
        cal.setTime(mRecord.getStartTime());
        Locale locale = Locale.getDefault();
        // The default pattern gives weekday, two-digit day and full month name; Chinese locales
        // use month, day, then weekday.
        SimpleDateFormat gmtFormat = new SimpleDateFormat("EEEE dd MMMM", locale);
        if (locale.getLanguage().contains("zh")) {
            gmtFormat = new SimpleDateFormat("MMMdd EEEE", locale);
        }
        toolbar.setTitle(gmtFormat.format(cal.getTimeInMillis()));
        ((AppCompatActivity) getActivity()).setSupportActionBar(toolbar);
    }

    //初始化Record
    private Record initRecord() {
        RecordDao recordDao = new RecordDao(getActivity());
        User user = new UserDao(getActivity()).getUser();
        Record record = null;
        if (null != user) {
            long userId = user.getUserID();
            record = recordDao.findNewestRecord(userId);
        }
        if (null == record) {
            record = new Record();
            record.setStartTime(new Date());
            // Without a stored user or record a blank record dated now is returned and the demo
            // banner is shown.
            self.findViewById(R.id.data_demo).setVisibility(View.VISIBLE);
        } else {
            self.findViewById(R.id.data_demo).setVisibility(View.GONE);
        }
        return record;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Inflates the menu through the activity's inflater rather than the one passed in.
        getActivity().getMenuInflater().inflate(R.menu.menu_main, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    @Instrumented
    public boolean onOptionsItemSelected(MenuItem item) {
        VdsAgent.onOptionsItemSelected(this, item);
        boolean b;
        int id = item.getItemId();
        if (R.id.menu_history == id) {
            startActivity(new Intent(getActivity(), HistoryActivity.class));
            VdsAgent.handleClickResult(new Boolean(true));
            return true;
        } else if (R.id.menu_share == id) {
            VdsAgent.handleClickResult(new Boolean(true));
            return true;
        }
        b = super.onOptionsItemSelected(item);
        VdsAgent.handleClickResult(new Boolean(b));
        return b;
    }

    private void initData() {
        SyncManager.getInstance().updateUserInfo();
        SyncManager.getInstance().reqRecords(new SyncManager.OnSynListener() {
            @Override
            public void onFinish() {
                // Waits 1000 ms on a Timer thread before refreshing, then moves the UI work onto
                // the main thread.
                new Timer().schedule(new TimerTask() {
                    @Override
                    public void run() {
                        // The fragment may have left its activity during the delay.
                        Activity activity = getActivity();
                        if (activity == null) {
                            return;
                        }
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                isNeedUpdte = true;
                                setUserVisibleHint(true);
                            }
                        });
                    }
                }, 1000);
            }
        });
        // These calls are made right after the record request starts, without waiting for its
        // onFinish.
        SyncManager.getInstance().deleteRecords();
        SyncManager.getInstance().uploadRecords();
        SyncManager.getInstance().checkMessage();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        VdsAgent.onFragmentHiddenChanged(this, hidden);
    }

    @Override
    public void onPause() {
        super.onPause();
        VdsAgent.onFragmentPause(this);
    }
}
