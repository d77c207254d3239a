/*
 * Shows one sleep record as a scrollable report: a score, sleep and relax figures, a sleep chart,
 * the music played, a mood feedback row and a tip. onCreateView inflates the layout once, picks
 * the record (from a "recordId" argument, else the user's newest, else a built-in demo), then each
 * init step fills one section from that shared mRecord. The chart reads the record's analysed
 * samples from a file, feeds all of them to the native JNI analyser and draws a thinned series
 * plus marker points. The feedback and music listeners re-read the record before using its id, and
 * a feedback choice is saved locally and sent to the server.
 */
package cn.allenex.naptime.fragment;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import cn.allenex.naptime.R;
import cn.allenex.naptime.activity.HistoryMusicActivity;
import cn.allenex.naptime.activity.StatisticsActivity;
import cn.allenex.naptime.hardware.FileHelper;
import cn.allenex.naptime.http.DefCallback;
import cn.allenex.naptime.http.HttpUtils;
import cn.allenex.naptime.model.FileProtocol;
import cn.allenex.naptime.model.HistoryMusic;
import cn.allenex.naptime.model.Record;
import cn.allenex.naptime.model.RecordAnalyzed;
import cn.allenex.naptime.model.User;
import cn.allenex.naptime.persistence.MusicHistoryDao;
import cn.allenex.naptime.persistence.RecordDao;
import cn.allenex.naptime.persistence.UserDao;
import cn.allenex.naptime.utils.DefAnimatorListener;
import cn.allenex.naptime.utils.Tip;
import cn.allenex.naptime.view.ScoreView;
import cn.allenex.naptime.view.SleepView;

import com.allenex.hardware.jni.FinishDataPack;
import com.allenex.hardware.jni.JNI;
import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.instabug.library.Instabug;
import com.instabug.library.invocation.InstabugInvocationMode;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@Instrumented
public class DataContentFragment extends Fragment {
    /**
     * Inflated view, kept across onCreateView calls so the report is built only once per fragment
     * instance.
     */
    private View self;
    /**
     * Record shown by every section; set once by initRecord and only replaced later by
     * reloadRecord.
     */
    private Record mRecord;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The first call builds everything; later calls reuse the built view, so sections are not
        // refreshed when the fragment view is recreated.
        if (null == self) {
            self = LayoutInflater.from(getActivity()).inflate(R.layout.content_data, container, false);
            initRecord();
            initViews(self);
        }
        // A view can have only one parent, so the cached view is detached from its old container
        // before the framework attaches it again.
        if (null != self.getParent()) {
            ViewGroup parent = (ViewGroup) self.getParent();
            parent.removeView(self);
        }
        return self;
    }

    private void initRecord() {
        RecordDao recordDao = new RecordDao(getActivity());
        // The user is read before the record lookup, so a logged-out state with no stored user is
        // not handled here.
        long userId = new UserDao(getActivity()).getUser().getUserID();
        Bundle bundle = getArguments();
        // With a "recordId" argument that record is loaded; without any arguments the newest
        // record of the user is shown.
        if (null != bundle) {
            long recordId = bundle.getLong("recordId");
            mRecord = recordDao.findByRecordId(userId, recordId);
        } else {
            mRecord = recordDao.findNewestRecord(userId);
        }
        if (null == mRecord) {
            // When no record is found the demo record is used; its id of 0 makes later sections
            // hide the music row, show feedback as already given and leave the score links
            // inactive.
            mRecord = initDemoRecord();
        }
    }

    /**
     * Builds a fixed sample record: score 93, sleep 83, relax 95, 28 minutes total, 11 minutes to
     * fall asleep, 5 light and 11 heavy, quality 5 which displays the happy feedback.
     */
    private Record initDemoRecord() {
        Record record = new Record();
        record.setRecordID(0l);
        record.setStartTime(new Date());
        record.setScore((short) 93);
        record.setSleepDegree((short) 83);
        record.setRelaxDegree((short) 95);
        record.setDuration(28 * 60);
        record.setSoberDuration(11 * 60);
        record.setSleepLightDuration(5 * 60);
        record.setSleepHeavyDuration(11 * 60);
        record.setQuality((short) 5);
        return record;
    }

    private void initViews(View self) {
        // Each step reads mRecord, so initRecord must have run first; the order here only fixes
        // the order in which sections are filled.
        initData(self);
        initSleepChart(self);
        initHistoryMusic(self);
        initFeedback(self);
        initInstabug(self);
        initScoreLayout(self);
        initTip(self);
    }

    private void initTip(View self) {
        TextView title = self.findViewById(R.id.data_tip_title);
        TextView detail = self.findViewById(R.id.data_tip_detail);
        // Tip builds its title and detail text from the current record.
        Tip tip = new Tip(getActivity(), mRecord);
        title.setText(tip.getTitle());
        detail.setText(tip.getDetail());
    }

    private void initScoreLayout(View self) {

        // The three statistics links are set only when neither the device model nor the brand
        // string contains the checked text, and only for a stored record with a positive id;
        // otherwise the layouts get no click listener.
        if (!Build.MODEL.contains("vivo")&&!Build.BRAND.contains("vivo")) {
            if (0 < mRecord.getRecordID()) {
                View.OnClickListener onClickListener = new View.OnClickListener() {
                    @Override
                    @Instrumented
                    public void onClick(View v) {
                        VdsAgent.onClick(this, v);
                        // sleep_index is the fallback when the clicked view is none of the three
                        // layouts.
                        HttpUtils.DataSource dataSource = HttpUtils.DataSource.sleep_index;
                        switch (v.getId()) {
                            case R.id.data_sleep_layout:
                                dataSource = HttpUtils.DataSource.sleep_index;
                                break;
                            case R.id.data_relax_layout:
                                dataSource = HttpUtils.DataSource.relax_index;
                                break;
                            case R.id.data_relax_duration_layout:
                                dataSource = HttpUtils.DataSource.relax_duration;
                                break;
                        }
                        // StatisticsActivity receives the record id and the data source as an enum
                        // ordinal, so reordering HttpUtils.DataSource changes what the receiver
                        // sees.
                        startActivity(new Intent(getActivity(), StatisticsActivity.class)
                                .putExtra("recordId", mRecord.getRecordID())
                                .putExtra("dataSource", dataSource.ordinal()));
                    }
                };
                self.findViewById(R.id.data_sleep_layout).setOnClickListener(onClickListener);
                self.findViewById(R.id.data_relax_layout).setOnClickListener(onClickListener);
                self.findViewById(R.id.data_relax_duration_layout).setOnClickListener(onClickListener);
            }
        }
    }

    private void initData(View self) {
        ((ScoreView) (self.findViewById(R.id.data_score))).setScore(mRecord.getScore());
        ((TextView) self.findViewById(R.id.data_sleep_quality)).setText(mRecord.getSleepDegree() + "");
        ((TextView) self.findViewById(R.id.data_relax_quality)).setText(mRecord.getRelaxDegree() + "");
        ((TextView) self.findViewById(R.id.data_relax_duration)).setText(mRecord.getDuration() / 60 + "");
    }

    private void initSleepChart(View self) {
        TextView toStart = self.findViewById(R.id.data_tostart_duration);
        TextView toMore = self.findViewById(R.id.data_tomore_duration);
        TextView toWake = self.findViewById(R.id.data_towake_duration);
        SleepView chartView = self.findViewById(R.id.data_sleepchart);
        Resources resources = getResources();
        // Marker points keyed by chart position; Point compares by x and y, so a second marker at
        // the same spot replaces the first colour.
        Map<Point, Integer> ponits = new HashMap<>();
        Map<String, Object> analysedResults = new HashMap<>();
        FileProtocol<RecordAnalyzed> recordAnalyzedFileProtocol = FileHelper.getRecordAnalyzed(getActivity(), mRecord.getRecordFileName());
        // Every analysed sample, not just the drawn ones, is appended to the native analyser
        // before finish is called, so finish sees the whole night.
        for (RecordAnalyzed recordAnalyzed : recordAnalyzedFileProtocol.getList()) {
            JNI.getInstance().appendAnalyzedData(recordAnalyzed.getRelaxDegree(),recordAnalyzed.getSleepDegree(),recordAnalyzed.getVolumeState(),recordAnalyzed.getWakeUpState());
        }
        // finish returns per-sample sleep state values that are read back below with the same
        // index i as the analysed list.
        FinishDataPack finishDataPack =  JNI.getInstance().finish();
        List<RecordAnalyzed> list = recordAnalyzedFileProtocol.getList();
        if (null != list && !list.isEmpty()) {
            int distance = 1;
            // Starting with the first sample means the first drawn point is compared with itself
            // and never becomes a marker.
            RecordAnalyzed preAnalyzed = list.get(0);
            // Up to 600 samples are drawn one point each. Above that, every distance-th sample is
            // taken. For example, 1500 samples with a chart maximum of 600 gives distance 3 (2.5
            // rounded up), drawing i = 0, 3 … 1497 at x = 0 … 499. Math.max keeps distance at least
            // 1, so i always advances.
            if (600 >= list.size()) {
                // Small lists set the chart width to their own size so each sample gets one x
                // position.
                chartView.setMaxPointCount(list.size());
            } else {
                distance = Math.max((int) Math.ceil(list.size() * 1.0f / chartView.getMaxPointCount()), 1);
            }
            for (int i = 0; i < list.size(); i += distance) {
                RecordAnalyzed recordAnalyzed = list.get(i);
                chartView.setMaxVal(recordAnalyzed.getSleepDegree());
                // x is the drawn index i / distance, so x runs 0, 1, 2 … even when samples are
                // skipped; y is the sleep degree.
                Point point = new Point(i / distance, recordAnalyzed.getSleepDegree());
                chartView.addValue(point);
                chartView.addStateValue(new  Point( i / distance,finishDataPack.getSleepStateValue().get(i).intValue()));
                // A step from NORMAL to MIDDLE volume produces no marker at all, which also
                // suppresses a wake marker on that same step.
                if (!(RecordAnalyzed.VolumeState.MIDDLE.ordinal() == recordAnalyzed.getVolumeState()
                        && RecordAnalyzed.VolumeState.NORMAL.ordinal() == preAnalyzed.getVolumeState())) {
                    // A step from MIDDLE to LOW volume marks the point as deeper sleep and passes
                    // the formatted time of sample i to the chart as the sleep time.
                    if (RecordAnalyzed.VolumeState.LOW.ordinal() == recordAnalyzed.getVolumeState()
                            && RecordAnalyzed.VolumeState.MIDDLE.ordinal() == preAnalyzed.getVolumeState()) {
                        ponits.put(point, resources.getColor(R.color.colorSleepMore));
                        chartView.setSleepTime(FileHelper.getTimeFormateByIndex(recordAnalyzedFileProtocol, i));
                    } else if (RecordAnalyzed.WakeUpState.YES.ordinal() == recordAnalyzed.getWakeUpState()
                            && RecordAnalyzed.WakeUpState.NO.ordinal() == preAnalyzed.getWakeUpState()) {
                        ponits.put(point, resources.getColor(R.color.colorSleepWake));

                            chartView.setAwakeTime(FileHelper.getTimeFormateByIndex(recordAnalyzedFileProtocol, i));
                    }
                }
                // The previous sample is the previously drawn one, so with distance 3 each
                // transition is checked across three raw samples rather than between neighbours.
                preAnalyzed = recordAnalyzed;
            }
            // The three phase labels come from the stored record in minutes, not from the chart
            // samples, and are filled only when the sample list is non-empty.
            toStart.setText(mRecord.getSoberDuration() / 60 + "");
            toMore.setText(mRecord.getSleepLightDuration() / 60 + "");
            toWake.setText(mRecord.getSleepHeavyDuration() / 60 + "");
            chartView.setPoints(ponits);
            chartView.setTags(FileHelper.getChartTimeTags(recordAnalyzedFileProtocol));
        }
    }


    private void initFeedback(View self) {
        final ImageView image = self.findViewById(R.id.feedback_image);
        final TextView text = self.findViewById(R.id.feedback_text);
        final View feedbackChecked = self.findViewById(R.id.feedback_checked);
        final View feedback = self.findViewById(R.id.data_feedback);
        // The demo record and any record that already has a quality show the chosen result
        // straight away, with the four choice buttons faded out and no listeners attached.
        if (0 == mRecord.getRecordID() || 0 != mRecord.getQuality()) {
            feedback.setAlpha(0);
            feedbackChecked.setAlpha(1);
            image.setImageResource(getResourceId(mRecord.getQuality()));
            text.setText(getString(getFeedbackStringId(mRecord.getQuality())));
            return;
        }
        final View angry = self.findViewById(R.id.feedback_angry);
        final View sad = self.findViewById(R.id.feedback_sad);
        final View smile = self.findViewById(R.id.feedback_smile);
        final View happy = self.findViewById(R.id.feedback_happy);
        View.OnClickListener onClickListener = new View.OnClickListener() {
            @Override
            @Instrumented
            public void onClick(View v) {
                VdsAgent.onClick(this, v);
                // The record is re-read first so the id passed to updateFeedback below matches the
                // stored row.
                reloadRecord();
                // Each button maps to a quality of 1, 2, 4 or 5; the value 3 is never chosen here,
                // and an unknown id leaves 0, which shows the neutral icon and text.
                int quality = 0;
                switch (v.getId()) {
                    case R.id.feedback_angry:
                        quality = 1;
                        break;
                    case R.id.feedback_sad:
                        quality = 2;
                        break;
                    case R.id.feedback_smile:
                        quality = 4;
                        break;
                    case R.id.feedback_happy:
                        quality = 5;
                        break;
                }
                image.setImageResource(getResourceId(quality));
                text.setText(getString(getFeedbackStringId(quality)));
                // The choice row fades from 1 to 0 while the result row fades from 0 to 1 over 500
                // ms.
                ObjectAnimator feedbackHiddenAnim = ObjectAnimator.ofFloat(feedback, "alpha", 1, 0);
                ObjectAnimator feedbackVisibleAnim = ObjectAnimator.ofFloat(feedbackChecked, "alpha", 0, 1);
                AnimatorSet animatorSet = new AnimatorSet();
                animatorSet.playTogether(feedbackHiddenAnim, feedbackVisibleAnim);
                animatorSet.setDuration(500);
                animatorSet.addListener(new DefAnimatorListener() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        // Buttons become unclickable only after the fade ends, so a second tap
                        // during those 500 ms runs the whole handler again and saves the new
                        // value.
                        super.onAnimationEnd(animation);
                        angry.setClickable(false);
                        sad.setClickable(false);
                        smile.setClickable(false);
                        happy.setClickable(false);
                    }
                });
                animatorSet.start();
                updateFeedback(quality);
            }
        };
        angry.setOnClickListener(onClickListener);
        sad.setOnClickListener(onClickListener);
        smile.setOnClickListener(onClickListener);
        happy.setOnClickListener(onClickListener);
    }

    /**
     * Maps quality 1, 2, 4 and 5 to their icons; 0, 3 and any other value fall back to the neutral
     * icon.
     */
    private int getResourceId(int quality) {
        int res = R.mipmap.ic_normal;
        switch (quality) {
            case 1:
                res = R.mipmap.ic_angry;
                break;
            case 2:
                res = R.mipmap.ic_sad;
                break;
            case 4:
                res = R.mipmap.ic_smile;
                break;
            case 5:
                res = R.mipmap.ic_happy;
                break;
        }
        return res;
    }

    /**
     * Same mapping as getResourceId but for the label string, with the neutral text as fallback.
     */
    private int getFeedbackStringId(int quality) {
        int strId = R.string.feedback_normal;
        switch (quality) {
            case 1:
                strId = R.string.feedback_angry;
                break;
            case 2:
                strId = R.string.feedback_sad;
                break;
            case 4:
                strId = R.string.feedback_smile;
                break;
            case 5:
                strId = R.string.feedback_happy;
                break;
        }
        return strId;
    }

    private void updateFeedback(int quality) {
        // Saves the quality in the local database under the current user first, then sends it to
        // the server; DefCallback receives the server reply.
        new RecordDao(getActivity()).updateQuality(new UserDao(getActivity()).getUser().getUserID(),
                mRecord.getRecordID(),
                quality);
        HttpUtils.getInstance().updateRecordQuality(mRecord.getRecordID(),
                quality,
                new DefCallback());
    }

    public void initHistoryMusic(View view) {
        List<HistoryMusic> historyMusics = new MusicHistoryDao(getActivity()).findByRecordId(mRecord.getRecordID());
        // The music row is hidden when no history entries exist for the record or the record is
        // the demo one with id 0.
        if (null == historyMusics || historyMusics.isEmpty() || 0 == mRecord.getRecordID()) {
            view.findViewById(R.id.data_music_in).setVisibility(View.GONE);
            return;
        }
        TextView musicName = view.findViewById(R.id.data_music_name);
        // Only the first entry's title is shown; the full list opens in HistoryMusicActivity.
        musicName.setText((historyMusics.get(0)).getTitle());
        view.findViewById(R.id.data_historymusic).setOnClickListener(new View.OnClickListener() {
            @Override
            @Instrumented
            public void onClick(View v) {
                VdsAgent.onClick(this, v);
                // Re-reads the record before its id is put into the intent.
                reloadRecord();
                startActivity(new Intent(getActivity(),
                        HistoryMusicActivity.class).putExtra("recordId",
                        mRecord.getRecordID()));
            }
        });
    }

    private void initInstabug(View view) {
        view.findViewById(R.id.data_instabug).setOnClickListener(new View.OnClickListener() {
            @Override
            @Instrumented
            public void onClick(View v) {
                VdsAgent.onClick(this, v);
                // Attachments are turned off just for this feedback invocation and switched back
                // on after invoke returns, so other Instabug invocations keep all attachment
                // types.
                Instabug.setAttachmentTypesEnabled(false, false, false, false, false);
                Instabug.setEmailFieldVisibility(false);
                Instabug.setShouldPlayConversationSounds(true);
                Instabug.setShakingThreshold(800);
                User user = new UserDao(getActivity()).getUser();
                // The report is tagged with the stored user's name and account.
                Instabug.identifyUser(user.getName(), user.getAccount());
                Instabug.invoke(InstabugInvocationMode.NEW_FEEDBACK);
                Instabug.setAttachmentTypesEnabled(true, true, true, true, true);
            }
        });
    }

    private void reloadRecord() {
        // Only a record with a negative id is looked up again through findByRecord; records with
        // id 0 or a positive id stay as loaded.
        if (0 > mRecord.getRecordID()) {
            RecordDao recordDao = new RecordDao(getActivity());
            mRecord = recordDao.findByRecord(mRecord);
        }
    }

    public void scrollToBottom() {
        // Needs onCreateView to have run, since self holds the scroll view; scrolling to the
        // view's own height reaches the bottom when the content is at most that much taller.
        ScrollView scrollView = self.findViewById(R.id.data_scroll);
        scrollView.smoothScrollTo(0, scrollView.getHeight());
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

    @Override
    public void onResume() {
        super.onResume();
        VdsAgent.onFragmentResume(this);
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        VdsAgent.setFragmentUserVisibleHint(this, isVisibleToUser);
    }
}
