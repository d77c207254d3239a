/*
 * Alarm settings screen. It shows the chosen alarm sound, an intelligent-alarm switch with a
 * clickable explanation, a tip text, and a fixed-time (normal) alarm switch with its time. Every
 * setting is read from and written to the SettingManager singleton. Scheduling and cancelling of
 * the normal alarm go through NapAlarmManager. The time can be changed through a
 * TimePickerPopupWindow opened from onChangeTime, and the sound is picked in AlarmActivity, opened
 * from onNoise.
 */
package cn.allenex.naptime.activity;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.text.method.LinkMovementMethod;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;

import cn.allenex.naptime.R;
import cn.allenex.naptime.alarm.NapAlarmManager;
import cn.allenex.naptime.model.Noise;
import cn.allenex.naptime.setting.SettingManager;
import cn.allenex.naptime.utils.AlarmUtil;
import cn.allenex.naptime.utils.SettingClickableSpan;
import cn.allenex.naptime.utils.SpanStringUtils;
import cn.allenex.naptime.view.TimePickerPopupWindow;

import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.orhanobut.logger.Logger;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class ClockActivity extends BaseToolbarActivity
{
    /**
     * The switch listener and the time-picker callback both use this label, so it is kept as a
     * field.
     */
    private TextView mNormalTime;

    @Override
    protected void onCreate( @Nullable Bundle savedInstanceState )
    {
        super.onCreate( savedInstanceState );
        setContentView( R.layout.activity_clock );
        initToolBar();
        initViews();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        TextView name = findViewById( R.id.clock_name );
        // This is read in onResume rather than onCreate, so the name refreshes after returning
        // from AlarmActivity.
        Noise alarm = AlarmUtil.getAlarmById( this, SettingManager.getInstance().getAlarmId() );
        name.setText( alarm.getTitle() );
    }


    private void initToolBar()
    {
        Toolbar toolbar = findViewById( R.id.toolbar );
        toolbar.setTitle( getString( R.string.clock_title ) );
        setSupportActionBar( toolbar );
        getSupportActionBar().setDisplayHomeAsUpEnabled( true );
    }

    private void initViews()
    {
        initIntelligentAlarm();
        initTips();
        initNormalAlarm();
    }

    private void initIntelligentAlarm()
    {
        TextView description = findViewById( R.id.clock_intelligent_description );
        String intelligent = getString( R.string.clock_intelligent_description );
        String span = getString( R.string.clock_intelligent_description_span );
        int color = getResources().getColor( R.color.colorPrimary );
        // The span text is drawn in the primary colour, and its listener opens
        // IntelligentDescriptionActivity.
        description.setText( SpanStringUtils.getSettingText( intelligent, span, color, new SettingClickableSpan.OnSettingListener()
        {
            @Override
            public void onClick()
            {
                startActivity( new Intent( ClockActivity.this, IntelligentDescriptionActivity.class ) );
            }
        } ) );

        // Clickable spans in a TextView only receive taps when LinkMovementMethod is set.
        description.setMovementMethod( LinkMovementMethod.getInstance() );


        final Switch intelligentSwitch = findViewById( R.id.clock_intelligent_switch );

        // The stored state is applied before the listener is attached, so the initial value
        // neither saves a setting nor opens the dialog.
        intelligentSwitch.setChecked( SettingManager.getInstance().getClockIntelligent() );

        intelligentSwitch.setOnCheckedChangeListener( new CompoundButton.OnCheckedChangeListener()
        {
            @Override
            @Instrumented
            public void onCheckedChanged( CompoundButton buttonView, boolean isChecked )
            {
                VdsAgent.onCheckedChanged( this, buttonView, isChecked );
                // Turning the switch off shows the dialog, but false is saved at once. If the user
                // cancels, the dialog sets the switch back on, which calls this listener again and
                // saves true.
                if( !isChecked )
                {
                    showDialog( intelligentSwitch );
                }
                SettingManager.getInstance().setClockIntelligent( isChecked );
            }
        } );
    }

    private void showDialog( final Switch intelligentSwitch )
    {
        // Cancel restores the switch to on. Confirm does nothing beyond reporting, so the switch
        // and the saved setting stay off.
        AlertDialog dialog = new AlertDialog.Builder( this ).setTitle( getString( R.string.clock_intelligent_close_title ) ).setMessage( getString( R.string.clock_intelligent_close_msg ) ).setNegativeButton( getString( R.string.clock_cancel ), new DialogInterface.OnClickListener()
        {
            @Override
            @Instrumented
            public void onClick( DialogInterface dialog, int which )
            {
                VdsAgent.onClick( this, dialog, which );
                intelligentSwitch.setChecked( true );
            }
        } ).setPositiveButton( getString( R.string.clock_confirm ), new DialogInterface.OnClickListener()
        {
            @Override
            @Instrumented
            public void onClick( DialogInterface dialog, int which )
            {
                VdsAgent.onClick( this, dialog, which );
            }
        } ).create();

        dialog.show();
    }

    private void initTips()
    {
        TextView description = findViewById( R.id.clock_tip_description );
        String tip = getString( R.string.clock_tip_description );
        String span = getString( R.string.clock_tip_description_span );
        int color = getResources().getColor( R.color.colorPrimary );
        // The tip's clickable span only writes a debug log.
        description.setText( SpanStringUtils.getSettingText( tip, span, color, new SettingClickableSpan.OnSettingListener()
        {
            @Override
            public void onClick()
            {
                Logger.d( "setting" );
            }
        } ) );

        description.setMovementMethod( LinkMovementMethod.getInstance() );
    }


    private void initNormalAlarm()
    {
        final Switch normalSwitch = findViewById( R.id.clock_normal_switch );
        mNormalTime = findViewById( R.id.clock_normal_time );
        // The stored time is shown even when the normal alarm is off; the label is only hidden or
        // shown when the switch changes.
        mNormalTime.setText( SettingManager.getInstance().getClockNormalTime() );

        // As with the intelligent switch, the stored state is applied before the listener is
        // attached, so it triggers no scheduling.
        normalSwitch.setChecked( SettingManager.getInstance().getClockNormal() );

        normalSwitch.setOnCheckedChangeListener( new CompoundButton.OnCheckedChangeListener()
        {
            @Override
            @Instrumented
            public void onCheckedChanged( CompoundButton buttonView, boolean isChecked )
            {
                VdsAgent.onCheckedChanged( this, buttonView, isChecked );
                if( !isChecked )
                {
                    // Turning the switch off hides the time and cancels the scheduled alarm.
                    mNormalTime.setVisibility( View.GONE );
                    NapAlarmManager.getInstance().cancelAlarm();
                }
                else
                {
                    mNormalTime.setVisibility( View.VISIBLE );
                    // "HH:mm" is a 24-hour format, so "13:00" parses to hour 13, minute 0.
                    SimpleDateFormat sdf = new SimpleDateFormat( "HH:mm" );
                    try
                    {
                        String normalTime = SettingManager.getInstance().getClockNormalTime();
                        // If no time has been stored yet, "13:00" is saved and shown before
                        // parsing, so the alarm gets a concrete time.
                        if( normalTime.equals( "" ) )
                        {
                            normalTime = "13:00";
                            SettingManager.getInstance().setClockNormalTime( normalTime );
                            mNormalTime.setText( normalTime );
                        }
                        Date date = sdf.parse( normalTime );
                        // getHours and getMinutes read the parsed clock time, so "07:30" schedules
                        // setAlarm(7, 30).
                        NapAlarmManager.getInstance().setAlarm( date.getHours(), date.getMinutes() );
                    }
                    catch( ParseException e )
                    {
                        // If parsing fails, only the stack trace is printed and no alarm is set,
                        // yet the setting below is still saved as on.
                        e.printStackTrace();
                    }
                }
                // The switch state is saved after scheduling or cancelling, in both branches.
                SettingManager.getInstance().setClockNormal( isChecked );
            }
        } );
    }


    /**
     * This re-saves the current normal-alarm setting. When it is on, it opens the time picker,
     * seeded with the shown time, centred on the screen. When it is off, it cancels the alarm.
     */
    private void setNormalAlarm( boolean clockNormal )
    {
        SettingManager.getInstance().setClockNormal( clockNormal );

        if( clockNormal )
        {
            TimePickerPopupWindow popupWindow = new TimePickerPopupWindow( this, new TimePickerPopupWindow.OnAlarmChangeListener()
            {
                @Override
                public void onChange( String time )
                {
                    // A picked time updates the label and turns the switch on.
                    mNormalTime.setText( time );
                    Switch normalSwitch = findViewById( R.id.clock_normal_switch );
                    normalSwitch.setChecked( true );
                }

                @Override
                public void onCancel()
                {
                }
            }, mNormalTime.getText().toString() );
            View rootView =  getRootView( this );
            VdsAgent.showAtLocation( popupWindow, rootView, Gravity.CENTER ,0,0);
        }
        else
        {
            NapAlarmManager.getInstance().cancelAlarm();
        }
    }

    /**
     * Public with a View parameter so it can serve as a click handler; it passes the stored
     * normal-alarm state to setNormalAlarm.
     */
    public void onChangeTime( View view )
    {
        boolean clockNormal = SettingManager.getInstance().getClockNormal();
        setNormalAlarm( clockNormal );
    }

    public void onNoise(View view)
    {
        // A new sound picked in AlarmActivity shows up when onResume runs on return.
        startActivity( new Intent( ClockActivity.this, AlarmActivity.class ));
    }

    private static View getRootView(Activity context)
    {
        // The first child of the android.R.id.content frame is the root of the layout set by
        // setContentView.
        return ((ViewGroup)context.findViewById(android.R.id.content)).getChildAt(0);
    }


}
