/*
 * Base screen for editing a single user field. A confirm item in the options menu starts a save,
 * and the home item goes back. On confirm it reads the stored user, lets the subclass write its
 * new value locally through onChange, and then calls updateUserInfo. If the request fails, or the
 * response is not successful, it writes the user read before onChange back through UserDao. In
 * every outcome it finishes the activity.
 */
package cn.allenex.naptime.activity;

import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import cn.allenex.naptime.R;
import cn.allenex.naptime.http.BaseCallback;
import cn.allenex.naptime.http.HttpUtils;
import cn.allenex.naptime.model.User;
import cn.allenex.naptime.persistence.UserDao;

import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Response;

abstract class ChangeUserInfoActivity extends AppCompatActivity
{
    @Override
    public boolean onCreateOptionsMenu( Menu menu )
    {
        getMenuInflater().inflate( R.menu.menu_user, menu );
        return super.onCreateOptionsMenu( menu );
    }

    @Override
    @Instrumented
    public boolean onOptionsItemSelected( MenuItem item )
    {
        // Each path reports the selection to the GrowingIO agent first, and reports its return
        // value through handleClickResult before returning.
        VdsAgent.onOptionsItemSelected( this, item );
        int id = item.getItemId();

        if( android.R.id.home == id )
        {
            onBackPressed();
            VdsAgent.handleClickResult( new Boolean( true ) );
            return true;
        }

        if( R.id.menu_confirm == id )
        {
            final UserDao userDao = new UserDao( this );
            // This is read before onChange so the earlier stored values are available to write
            // back if the server update does not succeed.
            final User user = userDao.getUser();

            // The subclass writes its new value here, before the request is started.
            onChange();

            HttpUtils.getInstance().updateUserInfo( new BaseCallback( this )
            {
                @Override
                public void onFailure( Call call, IOException e )
                {
                    super.onFailure( call, e );
                    // On a network failure, the user read before onChange is written back, undoing
                    // the subclass's local change.
                    new UserDao(ChangeUserInfoActivity.this).updateUser( user );
                    finish();
                }

                @Override
                public void onResponse( Call call, Response response ) throws IOException
                {
                    if( response.isSuccessful() )
                    {
                        // Toasts must be shown on the UI thread, so the success message is posted
                        // through runOnUiThread.
                        runOnUiThread( new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                VdsAgent.showToast( Toast.makeText( ChangeUserInfoActivity.this, getString( R.string.user_update_success ), Toast.LENGTH_SHORT ) );
                            }
                        } );
                    }
                    else
                    {
                        // On a non-success status, the same write-back as onFailure restores the
                        // earlier user.
                        new UserDao(ChangeUserInfoActivity.this).updateUser( user );
                    }
                    // The screen closes whether or not the update succeeded, and before the base
                    // callback handles the response.
                    finish();
                    super.onResponse( call, response );
                }
            } );
            VdsAgent.handleClickResult( new Boolean( true ) );
            return true;
        }
        boolean handled = super.onOptionsItemSelected( item );
        VdsAgent.handleClickResult( new Boolean( handled ) );
        return handled;
    }

    /**
     * Subclasses save their edited value locally here; it runs once per confirm, before the server
     * request.
     */
    protected abstract void onChange();
}
