/*
 * First step of a password reset. The account passed in the "account" extra is prefilled. onStep
 * checks that the entered text is a phone number or an email, sends a passwordForget request, and
 * on a successful response opens ResetVerifyActivity with that account. onBack closes the screen.
 */
package cn.allenex.naptime.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import cn.allenex.naptime.R;
import cn.allenex.naptime.http.BaseCallback;
import cn.allenex.naptime.http.HttpUtils;
import cn.allenex.naptime.utils.RegexUtil;

import com.growingio.android.sdk.agent.VdsAgent;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Response;

public class ForgetActivity extends BaseActivity
{
    private EditText mAccount;
    /**
     * The raw "account" extra, which may be null; it is only used to prefill the field.
     */
    private String   mText;

    @Override
    protected void onCreate( @Nullable Bundle savedInstanceState )
    {
        super.onCreate( savedInstanceState );
        setContentView( R.layout.activity_forget );
        setHeader();
        initViews();
    }

    private void setHeader()
    {
        TextView header = findViewById( R.id.sign_header_text );
        header.setText( R.string.forget_head );
    }

    private void initViews()
    {
        mText = getIntent().getStringExtra( "account" );
        mAccount = findViewById( R.id.forget_account );
        mAccount.setText( mText );
        // Puts the cursor after the prefilled text.
        mAccount.setSelection( mAccount.length() );
    }

    private boolean isAccountAvailable()
    {
        // The account is accepted if either RegexUtil check matches the current text.
        return RegexUtil.isPhone( mAccount.getText().toString() ) || RegexUtil.isEmail( mAccount.getText().toString() );
    }


    public void onStep( View view )
    {
        if( !isAccountAvailable() )
        {
            // Invalid input only shows a toast; no request is sent.
            VdsAgent.showToast( Toast.makeText( this, getString( R.string.toast_account_invalid ), Toast.LENGTH_SHORT ) );

        }
        else
        {
            HttpUtils.getInstance().passwordForget( mAccount.getText().toString(), new BaseCallback( this )
            {
                @Override
                public void onResponse( Call call, Response response ) throws IOException
                {
                    if( response.isSuccessful() )
                    {
                        // Only a successful status moves on to verification; any other status
                        // stays on this screen and is left to BaseCallback.
                        startResetVerifyActivity();

                    }
                    // The base callback handles the response after the success check, in both
                    // outcomes.
                    super.onResponse( call, response );
                }

            } );
        }
    }

    private void startResetVerifyActivity()
    {
        Intent intent = new Intent( this, ResetVerifyActivity.class );
        // The account is read from the field again at this point, so the next screen gets the
        // submitted text under "account".
        intent.putExtra( "account", mAccount.getText().toString() );
        startActivity( intent );
    }

    public void onBack( View view )
    {
        finish();
    }
}
