/*
 * Edits the user's subscription email. The field is prefilled from the user in the "userInfo"
 * extra. When the confirm menu item is handled by ChangeUserInfoActivity, onChange saves the
 * field's text through UserDao.
 */
package cn.allenex.naptime.activity;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.widget.EditText;

import cn.allenex.naptime.R;
import cn.allenex.naptime.model.User;
import cn.allenex.naptime.persistence.UserDao;

import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;

public class EmailActivity extends ChangeUserInfoActivity
{
    private EditText mEmail;

    @Override
    @Instrumented
    public boolean onOptionsItemSelected( MenuItem item )
    {
        VdsAgent.onOptionsItemSelected( this, item );
        // Delegates to the base class, which handles home and confirm, and adds the agent's click
        // reporting around it.
        boolean handled = super.onOptionsItemSelected( item );
        VdsAgent.handleClickResult( new Boolean( handled ) );
        return handled;
    }

    @Override
    protected void onCreate( @Nullable Bundle savedInstanceState )
    {
        super.onCreate( savedInstanceState );
        setContentView( R.layout.activity_email );
        initToolBar();
        initViews();

    }

    private void initToolBar()
    {
        Toolbar toolbar = findViewById( R.id.toolbar );
        toolbar.setTitle(getString(R.string.email_title));
        toolbar.setNavigationIcon(R.mipmap.ic_toast_fail);
        setSupportActionBar( toolbar );
        getSupportActionBar().setDisplayHomeAsUpEnabled( true );
    }

    private void initViews()
    {
        mEmail = findViewById( R.id.email_edit);
        User user = getIntent().getParcelableExtra( "userInfo" );
        // A missing user, or a null or empty email, leaves the field empty.
        if( null != user )
        {
            String email = user.getSubscribeEmail();
            if( null != email && !email.equals( "" ) )
            {
                mEmail.setText( email);
                // Puts the cursor at the end of the prefilled address.
                mEmail.setSelection( mEmail.length() );
            }
        }
    }

    @Override
    protected void onChange()
    {
        // A fresh User carrying only the email is saved; the text is stored as typed, even if
        // empty, because nothing checks it here.
        User user = new User();
        user.setSubscribeEmail( mEmail.getText().toString() );
        new UserDao(this ).updateUser( user );
    }
}
