/*
 * Lets the user pick a whole-number weight on a WeightScale and shows it in kilograms and pounds.
 * onResume starts the scale at the weight of the user passed in the "userInfo" extra. onPause
 * copies the displayed value back onto that user object. onChange saves the displayed value
 * through UserDao when the base class handles a confirm.
 */
package cn.allenex.naptime.activity;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.widget.TextView;

import cn.allenex.naptime.Constants.Constants;
import cn.allenex.naptime.R;
import cn.allenex.naptime.model.User;
import cn.allenex.naptime.persistence.UserDao;
import cn.allenex.naptime.view.WeightScale;

import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;

import java.text.DecimalFormat;

public class ChangeWeightAcivity extends ChangeUserInfoActivity
{
    private WeightScale mWeightScale;
    /**
     * mValue holds the kilogram value as plain digits; onPause and onChange parse it back into a
     * number.
     */
    private TextView    mValue;
    private TextView    mValueEg;


    @Override
    protected void onCreate( @Nullable Bundle savedInstanceState )
    {
        super.onCreate( savedInstanceState );
        setContentView( R.layout.activity_changeweight );
        initToolBar();
        initViews();
    }

    private void initToolBar()
    {
        Toolbar toolbar = findViewById( R.id.toolbar );
        toolbar.setTitle(getString(R.string.weight_title));
        toolbar.setNavigationIcon(R.mipmap.ic_toast_fail);
        setSupportActionBar( toolbar );
        getSupportActionBar().setDisplayHomeAsUpEnabled( true );
    }

    private void initViews()
    {
        mWeightScale = findViewById( R.id.weight_scale );
        mValue = findViewById( R.id.weight_value );
        mValueEg = findViewById( R.id.weight_value_eg );

        // Every scale change updates both labels, so mValue always shows the last value the scale
        // reported.
        mWeightScale.setWeightListener( new WeightScale.WeightListener()
        {
            @Override
            public void onChange( int weight )
            {
                mValue.setText( String.valueOf( weight ) );

                // kilograms to pounds
                float egWeight = weight * 2.2f;
                // "##0.0" gives at least one integer digit and exactly one decimal: 70 kg becomes
                // 70 × 2.2 = 154.0, shown as "(154.0" plus the pound unit string and ")".
                DecimalFormat df = new DecimalFormat( "##0.0" );
                String s = "(" + df.format( egWeight ) + getString(R.string.comm_weight_unit_eg) + ")";
                mValueEg.setText( s );
            }
        } );
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        User user = getIntent().getParcelableExtra( "userInfo" );
        float weight = user.getWeight();
        // A weight of zero is treated as unset and replaced by Constants.WEIGHT_DEF, so the scale
        // never starts at 0.
        if( 0.0f == weight )
        {
            weight = Constants.WEIGHT_DEF;
        }

        // The cast drops any fraction, so 65.7 starts the scale at 65.
        mWeightScale.setValueSmooth( (int) weight );
        mWeightScale.startSwing();
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        User user = getIntent().getParcelableExtra( "userInfo" );
        // Integer.valueOf throws NumberFormatException if the label does not hold plain digits.
        int weight = Integer.valueOf( mValue.getText().toString() );
        // The value is narrowed to short to match the User weight setter; values above 32767 would
        // wrap.
        user.setWeight( (short) weight );
    }

    @Override
    protected void onChange()
    {
        // A fresh User carrying only the new weight is handed to UserDao.updateUser; Short.valueOf
        // throws if the label is not a number.
        User user = new User();
        user.setWeight( Short.valueOf( mValue.getText().toString() ) );
        new UserDao( this ).updateUser( user );
    }

    @Override
    @Instrumented
    public boolean onOptionsItemSelected( MenuItem item )
    {
        // Only wraps the base handler with the agent's reporting; home and confirm handling come
        // from ChangeUserInfoActivity.
        VdsAgent.onOptionsItemSelected( this, item );
        boolean handled = super.onOptionsItemSelected( item );
        VdsAgent.handleClickResult( new Boolean( handled ) );
        return handled;
    }
}
