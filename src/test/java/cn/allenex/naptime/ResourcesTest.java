/*
 * Checks, under Robolectric with a plain Application, the resource values that other code depends
 * on by position or by literal number. It covers the styleable attribute indices, the raw id of
 * the river sound, and whether each span string, compiled as a regex, still finds a match in its
 * description text under both the en and zh qualifiers.
 */
package cn.allenex.naptime;

import android.content.Context;

import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

/**
 * Resources the code reaches by number: styleables read by index, the river noise's raw id, and the
 * span texts searched inside their descriptions.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class ResourcesTest {

    /**
     * Each array compares the generated R.styleable index constants with 0 to n-1 in the listed
     * order. Adding or reordering an attribute in a declare-styleable shifts these indices, so any
     * code reading a TypedArray by position would read the wrong attribute. This test fails at
     * that point instead.
     */
    @Test
    public void styleablesReadByIndexKeepTheirOrder() {
        // LightsView: unlit colour, lit colour, duration, tick width, tick length.
        assertArrayEquals(new int[]{0, 1, 2, 3, 4}, new int[]{
                R.styleable.LightsView_lights_color, R.styleable.LightsView_lights_checked_color,
                R.styleable.LightsView_lights_duration, R.styleable.LightsView_lights_scale_width,
                R.styleable.LightsView_lights_scale_length});
        // MusicChannelView: centre text, description, date, name, songs, type, image.
        assertArrayEquals(new int[]{0, 1, 2, 3, 4, 5, 6}, new int[]{
                R.styleable.MusicChannelView_channel_center_text, R.styleable.MusicChannelView_channel_description,
                R.styleable.MusicChannelView_channel_date, R.styleable.MusicChannelView_channel_name,
                R.styleable.MusicChannelView_channel_songs, R.styleable.MusicChannelView_channel_type,
                R.styleable.MusicChannelView_channel_center_image});
        // SleepView has fifteen attributes, indices 0 to 14, in the order the names appear here:
        // from the curve colour through sleep_druration and the scroll and background flags to the
        // shader-effect flag.
        assertArrayEquals(new int[]{0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14}, new int[]{
                R.styleable.SleepView_sleep_curve_color, R.styleable.SleepView_sleep_state_curve_color,
                R.styleable.SleepView_sleep_curve_width, R.styleable.SleepView_sleep_side_color,
                R.styleable.SleepView_sleep_side_text_color, R.styleable.SleepView_sleep_state_text_size,
                R.styleable.SleepView_sleep_side_text_size, R.styleable.SleepView_sleep_max_val,
                R.styleable.SleepView_sleep_min_val, R.styleable.SleepView_sleep_max_point_count,
                R.styleable.SleepView_sleep_druration, R.styleable.SleepView_sleep_is_scrolled,
                R.styleable.SleepView_sleep_is_background, R.styleable.SleepView_sleep_background,
                R.styleable.SleepView_sleep_is_shader_effect});
        // TimeRuler: count, unit, min, max.
        assertArrayEquals(new int[]{0, 1, 2, 3}, new int[]{
                R.styleable.TimeRuler_timeruler_count, R.styleable.TimeRuler_timeruler_unit,
                R.styleable.TimeRuler_timeruler_min, R.styleable.TimeRuler_timeruler_max});
    }

    @Test
    public void riverNoiseKeepsTheNumberNapFragmentPlays() {
        // No qualifiers are set in this test, so the resource lookup below uses the default
        // configuration.
        Context context = RuntimeEnvironment.getApplication();
        // The literal must equal the generated R.raw.river. The next line then resolves the same
        // literal through Resources, so a regenerated R that renumbers the raw resources fails one
        // of the two checks.
        assertEquals(2131230741, R.raw.river);
        assertEquals("river", context.getResources().getResourceEntryName(2131230741));
    }

    @Test
    public void spansOccurInTheirDescriptionsInBothLanguages() {
        // SpanStringUtils compiles the span as a regex and searches the description with it.
        String english = null;
        // Each pass switches the resource qualifiers, so getString returns that locale's strings.
        // The Context is fetched again after setQualifiers, and its lookups use the new
        // configuration.
        for (String qualifiers : new String[]{"en", "zh"}) {
            RuntimeEnvironment.setQualifiers(qualifiers);
            Context context = RuntimeEnvironment.getApplication();
            // find() only needs the span to occur somewhere in the description, not to match all
            // of it. Because the span is compiled as a pattern, any regex metacharacters in it act
            // as syntax rather than literal text.
            assertTrue(Pattern.compile(context.getString(R.string.clock_intelligent_description_span))
                    .matcher(context.getString(R.string.clock_intelligent_description)).find());
            assertTrue(Pattern.compile(context.getString(R.string.clock_tip_description_span))
                    .matcher(context.getString(R.string.clock_tip_description)).find());
            // Here the clock_intelligent_more text is searched for inside the
            // nap_conn_not_find_desription string, not inside a description of its own.
            assertTrue(Pattern.compile(context.getString(R.string.clock_intelligent_more))
                    .matcher(context.getString(R.string.nap_conn_not_find_desription)).find());
            // On the first pass english is still null, so this only shows the en string is not
            // null. On the zh pass it shows the tip description differs from the en one.
            assertNotEquals(english, context.getString(R.string.clock_tip_description));
            english = context.getString(R.string.clock_tip_description);
        }
    }
}
