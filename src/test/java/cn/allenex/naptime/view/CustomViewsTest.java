/*
 * Exercises the app's custom views inside a Robolectric activity. It drags the height ruler, time
 * ruler and weight dial and reads back the value they report, reads XML attributes back from
 * private fields, and waits for the chart threads to reveal their points. It also covers cancelled
 * touches on the stop and relax buttons, the connection popup's animators, and the threads of the
 * lock clock and the download button. show lays views out at a fixed pixel size, drag builds touch
 * sequences with one-second gaps so the lift carries no fling, and idle runs two seconds of
 * main-looper time. Some checks poll real threads, not the looper, with five-second limits.
 */
package cn.allenex.naptime.view;

import android.animation.AnimatorSet;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.os.Looper;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.AttributeSetBuilder;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import cn.allenex.naptime.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.ReflectionHelpers.getField;

/**
 * The rulers' values after a drag, the custom views taking their attributes from XML, and the
 * views' animations, cancelled gestures and threads.
 */
@RunWith(RobolectricTestRunner.class)
public class CustomViewsTest {
    private Activity mActivity;
    /**
     * Touch slop in px. Drags add it to their distance because, as the expected readings show,
     * movement within the slop does not count toward the value.
     */
    private int mSlop;
    /**
     * The last value a listener reported; drawnValue returns it after a full draw.
     */
    private int mLast;

    @Before
    public void setUp() {
        // setup runs create, start and resume, so later setContentView calls are laid out on idle.
        mActivity = Robolectric.buildActivity(Activity.class).setup().get();
        mSlop = ViewConfiguration.get(mActivity).getScaledTouchSlop();
    }

    @Test
    public void heightRulerDraggedUpTwoUnitsReadsTenLess() {
        HeightRuler ruler = new HeightRuler(mActivity, attrs(R.attr.max_scale, "250", R.attr.min_scale, "100"));
        ruler.setHeightListener(new HeightRuler.HeightListener() {
            @Override
            public void onChange(int height) {
                mLast = height;
            }
        });
        show(ruler, 400, 400);
        // A unit is 5 values and 70 px high at mdpi; the top of the ruler is the maximum.
        drag(ruler, 200, 350, 200, 350 - mSlop - 140);
        // Two units of 70 px are 2 × 5 = 10 values, so the reading goes from the 250 maximum at
        // the top to 240.
        assertEquals(240, mLast);
    }

    @Test
    public void timeRulerDraggedLeftThreeUnitsReadsThreeMore() {
        TimeRuler ruler = new TimeRuler(mActivity, attrs(R.attr.timeruler_count, "5",
                R.attr.timeruler_min, "1990", R.attr.timeruler_max, "2000"));
        show(ruler, 500, 200);
        // 1992 is placed first; a drag of slop plus 300 px covers three 100 px units, so the value
        // rises to 1995.
        ruler.setValueTo(1992);
        // Five units fill the 500 px width: 100 px each.
        drag(ruler, 400, 100, 400 - mSlop - 300, 100);
        assertEquals(1995, ruler.getValue());
    }

    @Test
    public void weightScaleFollowsTheFingerAroundItsCentreWithinItsRange() {
        WeightScale scale = new WeightScale(mActivity, attrs(R.attr.defValue, "60", R.attr.minValue, "20",
                R.attr.maxValue, "200"));
        scale.setWeightListener(new WeightScale.WeightListener() {
            @Override
            public void onChange(int value) {
                mLast = value;
            }
        });
        show(scale, 600, 400);
        // The centre is the bottom middle (300, 400); each 4 degrees is one kg, larger values
        // lying clockwise. 40 degrees anticlockwise from the top brings 70 under the pointer.
        double angle = Math.toRadians(-40);
        // sin(-40°) ≈ -0.643 and cos ≈ 0.766, so the finger ends near (107, 170), 300 px from the
        // centre and 40° left of the top; 40 / 4 = 10 kg, and 60 + 10 = 70.
        drag(scale, 300, 100, (float) (300 + 300 * Math.sin(angle)), (float) (400 - 300 * Math.cos(angle)));
        assertEquals(70, drawnValue(scale));
        // Three quarters of a turn clockwise stop at the minimum.
        drag(scale, 300, 100, 600, 400, 300, 700, 0, 400);
        assertEquals(20, drawnValue(scale));
        // A quick flick to the left sets the dial turning; a finger put down at once holds it,
        // and the same 40 degree drag adds 10 to where the dial then stood.
        long down = SystemClock.uptimeMillis();
        // Three events 20 ms apart move 80 px left in 60 ms, fast enough to start a fling, unlike
        // drag's one-second steps.
        scale.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 300, 100, 0));
        scale.dispatchTouchEvent(MotionEvent.obtain(down, down + 20, MotionEvent.ACTION_MOVE, 260, 100, 0));
        scale.dispatchTouchEvent(MotionEvent.obtain(down, down + 40, MotionEvent.ACTION_MOVE, 220, 100, 0));
        scale.dispatchTouchEvent(MotionEvent.obtain(down, down + 60, MotionEvent.ACTION_UP, 220, 100, 0));
        // Read before the next drag, so the check depends only on the 40° drag adding 10, not on
        // how far the fling went.
        int flung = drawnValue(scale);
        drag(scale, 300, 100, (float) (300 + 300 * Math.sin(angle)), (float) (400 - 300 * Math.cos(angle)));
        assertEquals(flung + 10, drawnValue(scale));
    }

    @Test
    public void customViewsTakeTheirXmlAttributes() {
        HeightRuler height = new HeightRuler(mActivity, attrs(R.attr.max_scale, "250", R.attr.min_scale, "100",
                R.attr.unit, "ft"));
        // Values 100 to 250 in units of five give 150 / 5 = 30 children in the first child.
        assertEquals(30, ((ViewGroup) height.getChildAt(0)).getChildCount());
        assertEquals("ft", getField(height, "mUint"));

        TimeRuler time = new TimeRuler(mActivity, attrs(R.attr.timeruler_count, "4", R.attr.timeruler_unit, "y",
                R.attr.timeruler_min, "2000", R.attr.timeruler_max, "2010"));
        // The years 2000 to 2010, counted inclusively, give 11 children.
        assertEquals(11, ((ViewGroup) time.getChildAt(0)).getChildCount());
        assertEquals(4, (int) getField(time, "mCount"));
        assertEquals("y", getField(time, "mUnit"));

        WeightScale weight = new WeightScale(mActivity, attrs(R.attr.maxValue, "150", R.attr.minValue, "30",
                R.attr.defValue, "70", R.attr.uint, "lb"));
        assertEquals(150, (int) getField(weight, "mMaxValue"));
        assertEquals(30, (int) getField(weight, "mMinValue"));
        assertEquals(70, (int) getField(weight, "mDefValue"));
        assertEquals("lb", getField(weight, "mUint"));

        LightsView lights = new LightsView(mActivity, attrs(R.attr.lights_color, "#ff112233",
                R.attr.lights_checked_color, "#ff445566", R.attr.lights_duration, "500",
                R.attr.lights_scale_width, "3px", R.attr.lights_scale_length, "7px"));
        // Colour strings parse to ARGB ints and px dimensions to whole pixels at any density, so
        // literal comparisons hold.
        assertEquals(0xff112233, (int) getField(lights, "mUnCheckedColor"));
        assertEquals(0xff445566, (int) getField(lights, "mCheckedtColor"));
        assertEquals(500, (int) getField(lights, "mDuration"));
        assertEquals(3, (int) getField(lights, "mScaleWidth"));
        assertEquals(7, (int) getField(lights, "mScaleLenght"));

        MusicChannelView channel = new MusicChannelView(mActivity, attrs(R.attr.channel_name, "Forest",
                R.attr.channel_description, "Birds", R.attr.channel_songs, "12", R.attr.channel_type, "2"));
        assertEquals("Forest", getField(channel, "mName"));
        assertEquals("Birds", getField(channel, "mDescription"));
        assertEquals(12, (int) getField(channel, "mSongsNum"));
        assertEquals(2, (int) getField(channel, "mType"));

        SleepView sleep = new SleepView(mActivity, attrs(R.attr.sleep_curve_color, "#ff010203",
                R.attr.sleep_max_val, "90", R.attr.sleep_min_val, "5", R.attr.sleep_is_background, "true",
                R.attr.sleep_side_color, "#ff040506", R.attr.sleep_side_width, "2px"));
        assertEquals(0xff010203, (int) getField(sleep, "mCurveColor"));
        assertEquals(0xff040506, (int) getField(sleep, "mBgLineColor"));
        assertEquals(2, (int) getField(sleep, "mBgLineWidth"));
        assertEquals(90, (int) getField(sleep, "mMaxVal"));
        assertEquals(5, (int) getField(sleep, "mMinVal"));
        assertEquals(true, getField(sleep, "isBackground"));

        ChartView chart = new ChartView(mActivity, attrs(R.attr.chart_color, "#ff0a0b0c", R.attr.max_val, "80",
                R.attr.druration, "25", R.attr.chart_width, "4px", R.attr.chart_side_color, "#ff0d0e0f",
                R.attr.chart_side_width, "3px"));
        assertEquals(0xff0a0b0c, (int) getField(chart, "mCurveColor"));
        assertEquals(0xff0d0e0f, (int) getField(chart, "mBgLineColor"));
        assertEquals(3, (int) getField(chart, "mBgLineWidth"));
        assertEquals(80, (int) getField(chart, "mMaxVal"));
        assertEquals(25, (int) getField(chart, "mDruration"));
        assertEquals(4, (int) getField(chart, "mCurveWidth"));

        CircleRelaxView circle = new CircleRelaxView(mActivity, attrs(R.attr.circle_radious_outer, "120px",
                R.attr.circle_color, "#ff00ff00"));
        assertEquals(120, (int) getField(circle, "mRadiusOuter"));
        assertEquals(0xff00ff00, (int) getField(circle, "mRectColor"));
    }

    @Test
    public void chartsRevealAndLayOutEveryValueTheyAreGiven() throws InterruptedException {
        // A duration of 0 keeps each reveal short enough for awaitRevealed's five-second wait.
        ChartView chart = new ChartView(mActivity, attrs(R.attr.druration, "0"));
        show(chart, 300, 300);
        // Before any values, the chart has zero width; only after values and an idle does it take
        // a width.
        assertEquals(0, chart.getWidth());
        // a second set after the first is all revealed
        chart.setValues(points(3));
        awaitRevealed(chart);
        // A second set given after the first is fully revealed must be revealed as well.
        chart.setValues(points(3));
        awaitRevealed(chart);
        idle();
        assertTrue(chart.getWidth() > 0);
        // a single time tag
        chart.setTags(Collections.singletonList("10:00"));
        // Draws with a single time tag into a 100×100 bitmap; only the absence of an exception is
        // checked.
        draw(chart);

        // This SleepView is never shown, so setValues and draw run on a view that has not been
        // laid out.
        SleepView sleep = new SleepView(mActivity, attrs(R.attr.sleep_druration, "0"));
        sleep.setValues(points(3));
        awaitRevealed(sleep);
        sleep.setValues(points(3));
        awaitRevealed(sleep);
        sleep.setTags(Collections.singletonList("10:00"));
        draw(sleep);
        // a nap of one sample, as the Data page sets it
        SleepView one = new SleepView(mActivity, attrs(R.attr.sleep_druration, "0"));
        // The maximum point count is set to the single sample before its values, as the existing
        // comment describes for a one-sample nap.
        one.setMaxPointCount(1);
        one.setValues(points(1));
        awaitRevealed(one);
        draw(one);
    }

    @Test
    public void cancelledPressesLetGoOfTheStopButton() {
        StopView stop = new StopView(mActivity);
        show(stop, 400, 800);
        // The button is the second child; its centre comes from its laid-out bounds, so show must
        // run first.
        View button = stop.getChildAt(1);
        float x = (button.getLeft() + button.getRight()) / 2f;
        float y = (button.getTop() + button.getBottom()) / 2f;
        long down = SystemClock.uptimeMillis();
        assertTrue(stop.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0)));
        stop.dispatchTouchEvent(MotionEvent.obtain(down, down + 100, MotionEvent.ACTION_CANCEL, x, y, 0));
        idle();
        assertFalse(button.isPressed());
        assertTrue(stop.dispatchTouchEvent(MotionEvent.obtain(down + 200, down + 200, MotionEvent.ACTION_DOWN, x, y, 0)));

        RelaxEndButton end = new RelaxEndButton(mActivity);
        final List<Boolean> ups = new ArrayList<>();
        // A cancelled press must call onUp exactly once, with isCancel true, and leave the view
        // unpressed.
        end.setOnPressListenter(new RelaxEndButton.OnPressListenter() {
            @Override
            public void onDown() {
            }

            @Override
            public void onUp(boolean isCancel) {
                ups.add(isCancel);
            }

            @Override
            public void onMove(boolean isOutOfButton) {
            }
        });
        show(end, 200, 200);
        end.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 100, 100, 0));
        end.dispatchTouchEvent(MotionEvent.obtain(down, down + 100, MotionEvent.ACTION_CANCEL, 100, 100, 0));
        assertFalse(end.isPressed());
        assertEquals(Collections.singletonList(true), ups);
    }

    @Test
    public void connectionWindowPlaysOneStepAtATimeAndStopsWithItsWindow() {
        // The popup is shown on the decor view, and the failure and connecting steps are played
        // with looper time between them.
        ConnPopupWindow window = new ConnPopupWindow(mActivity, false);
        window.showAtLocation(mActivity.getWindow().getDecorView(), Gravity.CENTER, 0, 0);
        idle();
        window.onFailure();
        idle();
        window.onConnecting();
        // The failure animation set still holds four child animations after switching to
        // connecting.
        assertEquals(4, ((AnimatorSet) getField(window, "mFailureAnim")).getChildAnimations().size());
        window.dismiss();
        // Dismissing the window must stop the connecting animator.
        assertFalse(((ValueAnimator) getField(window, "mConntingAnim")).isStarted());
    }

    @Test
    public void cardsClocksAndDownloadsKeepToTheirState() throws InterruptedException {
        // a selected card made unavailable is no longer selected
        MusicChannelView channel = new MusicChannelView(mActivity, attrs(R.attr.channel_name, "Forest",
                R.attr.channel_description, "Birds", R.attr.channel_songs, "12", R.attr.channel_type, "3"));
        // setAvaliable(false) must clear the selection flag and hide the selection view.
        channel.setSelectedState(true);
        channel.setAvaliable(false);
        assertFalse(channel.isSelectedState());
        assertEquals(View.INVISIBLE, ((View) getField(channel, "mSelectedView")).getVisibility());

        // the lock screen's clock stops with the view
        List<Thread> before = new ArrayList<>(Thread.getAllStackTraces().keySet());
        show(new LockView(mActivity), 400, 800);
        Thread clock = null;
        // Polls every 10 ms for up to five seconds, because the clock thread starts on its own
        // schedule.
        for (long end = System.currentTimeMillis() + 5000; clock == null && System.currentTimeMillis() < end; ) {
            Thread.sleep(10);
            for (Thread thread : Thread.getAllStackTraces().keySet()) {
                if (!before.contains(thread) && Arrays.toString(thread.getStackTrace())
                        .contains("TimerRunnable")) {
                    clock = thread;
                }
            }
        }
        // Replacing the content detaches the LockView, which must end the clock thread within
        // three seconds.
        mActivity.setContentView(new View(mActivity));
        clock.join(3000);
        assertFalse(clock.isAlive());

        // progress reported from a worker thread finishes the download on the UI thread
        final DownloadButton download = new DownloadButton(mActivity);
        final List<Thread> finished = new ArrayList<>();
        download.setOnDownloadListener(new DownloadButton.OnDownloadListener() {
            @Override
            public void onStart() {
            }

            @Override
            public void onCancel() {
            }

            @Override
            public void onFinish() {
                finished.add(Thread.currentThread());
            }
        });
        show(download, 100, 100);
        // The click starts the download; the progress is then sent from a separate thread.
        download.performClick();
        idle();
        final Throwable[] thrown = new Throwable[1];
        Thread worker = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Any exception from setProgress off the main thread is caught and handed back
                    // through the array, because a throw inside the worker would not fail the
                    // test.
                    download.setProgress(100);
                } catch (Throwable e) {
                    thrown[0] = e;
                }
            }
        });
        worker.start();
        worker.join();
        assertNull(thrown[0]);
        // onFinish must run once, after the looper idles, and on the test thread, which is the
        // main looper's thread under Robolectric.
        idle();
        assertEquals(DownloadButton.State.FINISH, download.getState());
        assertEquals(Collections.singletonList(Thread.currentThread()), finished);
    }

    /**
     * Points with x from 0 to count - 1, all with y of 1.
     */
    private List<Point> points(int count) {
        List<Point> points = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            points.add(new Point(i, 1));
        }
        return points;
    }

    /**
     * Waits up to five seconds for the animation thread to mark every value drawable and finish.
     */
    private void awaitRevealed(View chart) throws InterruptedException {
        // mValues is read once; each pass then checks the draw thread's mIsFinished and every
        // value's needDraw flag, sleeping 10 ms between passes.
        List<?> values = getField(chart, "mValues");
        boolean revealed = false;
        for (long end = System.currentTimeMillis() + 5000; !revealed && System.currentTimeMillis() < end; ) {
            Thread.sleep(10);
            revealed = getField(getField(chart, "mDrawRunnable"), "mIsFinished");
            for (Object value : values) {
                revealed &= (int) getField(value, "needDraw") == 1;
            }
        }
        assertTrue(revealed);
    }

    private void draw(View view) {
        // Draws into a 100×100 bitmap whatever the view's size, which is enough to run the drawing
        // code.
        view.draw(new Canvas(Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888)));
    }

    /**
     * Takes alternating attribute ids and string values, so pairs must have an even length with
     * Integer ids at even indexes.
     */
    private AttributeSet attrs(Object... pairs) {
        AttributeSetBuilder builder = Robolectric.buildAttributeSet();
        for (int i = 0; i < pairs.length; i += 2) {
            builder.addAttribute((Integer) pairs[i], (String) pairs[i + 1]);
        }
        return builder.build();
    }

    private void show(View view, int width, int height) {
        // The layout params give the view exactly width × height px, which the drag coordinates
        // rely on.
        mActivity.setContentView(view, new FrameLayout.LayoutParams(width, height));
        idle();
    }

    private void idle() {
        // Two seconds of main-looper time runs the animations and delayed posts the previous step
        // started.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    /**
     * Presses at the first point, moves through the others a second apart and lifts after a pause,
     * so that the lift carries no fling.
     */
    private void drag(View view, float... points) {
        // Every event shares the down time; only the event time advances.
        long down = SystemClock.uptimeMillis();
        long time = down;
        view.dispatchTouchEvent(MotionEvent.obtain(down, time, MotionEvent.ACTION_DOWN, points[0], points[1], 0));
        for (int i = 2; i < points.length; i += 2) {
            time += 1000;
            view.dispatchTouchEvent(MotionEvent.obtain(down, time, MotionEvent.ACTION_MOVE, points[i], points[i + 1], 0));
        }
        time += 1000;
        // The lift repeats the last point, so it adds no movement.
        view.dispatchTouchEvent(MotionEvent.obtain(down, time, MotionEvent.ACTION_UP,
                points[points.length - 2], points[points.length - 1], 0));
        idle();
    }

    private int drawnValue(View view) {
        // Draws the whole view at its laid-out size, then returns mLast as the view's listener
        // last set it.
        view.draw(new Canvas(Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888)));
        return mLast;
    }
}
