/*
 * Shows one nap record. It reads the record id from the intent, loads that record for the stored
 * user, and titles the toolbar with the record's start date in a locale-dependent format. It hosts
 * a DataContentFragment given the same id, and asks SyncManager to upload records. If the id extra
 * is missing, the activity finishes before building any views.
 */
package cn.allenex.naptime.activity;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.Toolbar;

import cn.allenex.naptime.R;
import cn.allenex.naptime.fragment.DataContentFragment;
import cn.allenex.naptime.model.Record;
import cn.allenex.naptime.persistence.RecordDao;
import cn.allenex.naptime.persistence.UserDao;
import cn.allenex.naptime.utils.SyncManager;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public class DataActivity extends BaseToolbarActivity
{
    /**
     * Set only in initRecord; the toolbar and fragment setup read it.
     */
    private Record mRecord;

    @Override
    protected void onCreate( @Nullable Bundle savedInstanceState )
    {
        super.onCreate( savedInstanceState );
        setContentView( R.layout.activity_data );

        initRecord();
        // initRecord calls finish() when the id is missing, leaving mRecord null. Returning here
        // keeps initToolBar and initViews from reading it.
        if( isFinishing() )
        {
            return;
        }

        initToolBar();

        initViews();
        SyncManager.getInstance().uploadRecords();
    }

    private void initToolBar()
    {
        Toolbar toolbar = findViewById( R.id.toolbar );
        toolbar.setBackgroundColor( getResources().getColor( R.color.colorStatisticHeader ) );

        Calendar calendar = Calendar.getInstance();
        calendar.setTime( mRecord.getStartTime() );
        // The default pattern gives the full weekday, a two-digit day and the full month name.
        // When the device language is Chinese, the order becomes month, day, weekday.
        SimpleDateFormat sdf = new SimpleDateFormat( "EEEE dd MMMM", Locale.getDefault() );
        if( Locale.getDefault().getLanguage().equals( Locale.CHINESE.getLanguage() ) )
        {
            sdf = new SimpleDateFormat( "MMMdd EEEE", Locale.getDefault() );
        }
        toolbar.setTitle( sdf.format( calendar.getTimeInMillis() ) );
        setSupportActionBar( toolbar );
        getSupportActionBar().setDisplayHomeAsUpEnabled( true );
    }

    private void initViews()
    {
        FragmentManager fm = getSupportFragmentManager();
        Fragment fragment = new DataContentFragment();

        Bundle bundle = new Bundle();
        // The fragment gets the record id under the key "recordId", not the record object.
        bundle.putLong( "recordId", mRecord.getRecordID() );
        fragment.setArguments( bundle );

        // replace swaps out any fragment already in data_content, so the container holds only this
        // one.
        fm.beginTransaction().replace( R.id.data_content, fragment ).commit();
    }


    private void initRecord()
    {
        // -1 is the default when the extra is absent, and it is treated as "no record".
        long recordId = getIntent().getLongExtra( "recordId", -1 );
        RecordDao recordDao = new RecordDao( this );
        // The stored user's id scopes the record lookup; it is read before the id check, so it
        // runs even when the activity then finishes.
        long userID = new UserDao( this ).getUser().getUserID();
        if( -1 == recordId )
        {
            finish();
        }
        else
        {
            mRecord = recordDao.findByRecordId( userID, recordId  );
        }
    }


    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }
}
