/*
 * Base for toolbar screens. It routes the volume keys to the music stream and turns the toolbar's
 * home (up) button into a back press, reporting each menu click to VdsAgent.
 */
package cn.allenex.naptime.activity;

import android.media.AudioManager;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;

import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;

public class BaseToolbarActivity extends AppCompatActivity {
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initVolumeSteam();
    }

    @Override
    @Instrumented
    public boolean onOptionsItemSelected(MenuItem item) {
        VdsAgent.onOptionsItemSelected(this, item);
        boolean handled;
        // Subclasses that enable the up arrow get back navigation here without a handler of their
        // own. Other items fall through to the default handling.
        if(item.getItemId() == android.R.id.home) {
            onBackPressed();
            handled = true;
        } else {
            handled = super.onOptionsItemSelected(item);
        }
        VdsAgent.handleClickResult(new Boolean(handled));
        return handled;

    }

    private void initVolumeSteam() {
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
    }

}
