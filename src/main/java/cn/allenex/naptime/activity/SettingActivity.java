/*
 * Builds the settings screen, with a toolbar, the names of the current and previous languages, and
 * switches that read their starting state from the SettingManager singleton and write each change
 * straight back to it. Turning on either data switch also opens a confirmation dialog. Cancelling
 * that dialog unchecks the switch, which runs the switch's own listener again and stores false.
 * Sign-out clears the stored user after confirmation and opens MainActivity. The other public
 * handlers open the account, language and unit screens.
 */
package cn.allenex.naptime.activity;

import android.app.Service;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Vibrator;
import android.support.annotation.Nullable;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;

import cn.allenex.naptime.MainActivity;
import cn.allenex.naptime.R;
import cn.allenex.naptime.setting.SettingManager;
import cn.allenex.naptime.utils.LanguageHelp;

import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.instabug.library.Instabug;
import com.instabug.library.invocation.InstabugInvocationEvent;

import java.util.Locale;

public class SettingActivity extends BaseToolbarActivity {

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before initToolBar and initViews run, because both look up views
        // by id.
        setContentView(R.layout.activity_setting);

        initToolBar();
        initViews();
    }

    private void initToolBar() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(getString(R.string.set_title));
        setSupportActionBar(toolbar);
        ActionBar supportActionBar = getSupportActionBar();
        // getSupportActionBar returns the toolbar installed on the line before, so the up arrow is
        // shown on it.
        supportActionBar.setDisplayHomeAsUpEnabled(true);
    }

    private void initViews() {
        initLanguage();

        // The download row appears only when SettingManager reports the mainland China region;
        // otherwise it is GONE and takes no space.
        if(SettingManager.getInstance().isChinaMainland())
            findViewById(R.id.set_download_layout).setVisibility(View.VISIBLE);
        else
            findViewById(R.id.set_download_layout).setVisibility(View.GONE);

        Switch play = findViewById(R.id.set_play);
        Switch download = findViewById(R.id.set_download);
        Switch feedback = findViewById(R.id.set_feedback);

        // Stored values are applied before any listener is attached, so these initial setChecked
        // calls neither open a dialog nor write a setting.
        play.setChecked(SettingManager.getInstance().getDataPlay());
        download.setChecked(SettingManager.getInstance().getDataDownload());
        feedback.setChecked(SettingManager.getInstance().getShakeFeedback());

        play.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            @Instrumented
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                VdsAgent.onCheckedChanged(this, compoundButton, b);
                // Only switching on asks for confirmation. Trace: the user turns it on, the dialog
                // opens and true is stored at once because the dialog does not block. If the user
                // taps Cancel, setChecked(false) runs this listener again with false, which stores
                // false and shows no dialog.
                if(b)
                    showDialog(play,getString(R.string.set_play_title),getString(R.string.set_play_description));
                SettingManager.getInstance().setDataPlay(b);
            }
        });

        download.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            @Instrumented
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                VdsAgent.onCheckedChanged(this, compoundButton, b);
                // Same flow as the play switch; the dialog reuses the play title but shows the
                // download description.
                if(b)
                    showDialog(download,getString(R.string.set_play_title),getString(R.string.set_download_description));
                SettingManager.getInstance().setDataDownload(b);
            }
        });

        feedback.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            @Instrumented
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                VdsAgent.onCheckedChanged(this, compoundButton, b);
                // The flag is stored first, then Instabug's invocation is set to shake when on and
                // to none when off, so the change applies right away.
                SettingManager.getInstance().setShakeFeedback(b);
                if(b)
                    Instabug.changeInvocationEvent(InstabugInvocationEvent.SHAKE);
                else
                    Instabug.changeInvocationEvent(InstabugInvocationEvent.NONE);
            }
        });

        initViewRelaxs();
    }

    private void initLanguage(){
        TextView last = findViewById(R.id.set_last_lang);
        TextView cur = findViewById(R.id.set_cur_lang);

        // Each stored index becomes a Locale, and its name is rendered in that same Locale, so
        // each language is shown by its own name whatever the app's current language is.
        Locale lastLang = LanguageHelp.getLocaleByIndex(SettingManager.getInstance().getLanguageLastIndex());
        last.setText(lastLang.getDisplayLanguage(lastLang));

        Locale curLang = LanguageHelp.getLocaleByIndex(SettingManager.getInstance().getLanguageIndex());
        cur.setText(curLang.getDisplayLanguage(curLang));
    }

    /**
     * Called only for a switch that was just turned on. Cancel unchecks that switch and so
     * re-fires its listener; Confirm leaves it checked.
     */
    private void showDialog(final Switch swith, String title, String message){
        AlertDialog dialog = new AlertDialog.Builder(this).setTitle(title).setMessage(message)
                .setNegativeButton(getString(R.string.clock_cancel), new DialogInterface.OnClickListener() {
                    @Override
                    @Instrumented
                    public void onClick(DialogInterface dialogInterface, int i) {
                        VdsAgent.onClick(this, dialogInterface, i);
                        swith.setChecked(false);
                    }
                }).setPositiveButton(getString(R.string.clock_confirm), new DialogInterface.OnClickListener() {
                    @Override
                    @Instrumented
                    public void onClick(DialogInterface dialogInterface, int i) {
                        VdsAgent.onClick(this, dialogInterface, i);
                    }
                }).create();
        dialog.show();
    }

    /**
     * The public (View) signature of onAccount, onLanguage, onSignOut and onUnit is the form a
     * layout onClick attribute needs.
     */
    public void onAccount(View view){
        startActivity(new Intent(this,AccountActivity.class));
    }

    public void onLanguage(View view){
        startActivity(new Intent(this,LanguageActivity.class));
    }

    /**
     * Only Confirm signs out, by clearing the user in SettingManager and then starting
     * MainActivity. Cancel just closes the dialog.
     */
    public void onSignOut(View view){
        AlertDialog dialog = new AlertDialog.Builder(this).setMessage(getString(R.string.set_loginout_description))
                .setNegativeButton(getString(R.string.clock_cancel), new DialogInterface.OnClickListener() {
                    @Override
                    @Instrumented
                    public void onClick(DialogInterface dialogInterface, int i) {
                        VdsAgent.onClick(this, dialogInterface, i);
                    }
                }).setPositiveButton(getString(R.string.clock_confirm), new DialogInterface.OnClickListener() {
                    @Override
                    @Instrumented
                    public void onClick(DialogInterface dialogInterface, int i) {
                        VdsAgent.onClick(this, dialogInterface, i);
                        SettingManager.getInstance().clearUser();
                        startActivity(new Intent(SettingActivity.this, MainActivity.class));
                    }
                }).create();
        dialog.show();
    }

    public void onUnit(View view){
        startActivity(new Intent(this,UnitActivity.class));
    }


    /**
     * The SettingManager instance is captured once in a final local so the anonymous listeners
     * below can use it.
     */
    private void initViewRelaxs(){
        final SettingManager set = SettingManager.getInstance();

        Switch shake = findViewById(R.id.set_alarm_shake);
        shake.setChecked(set.isShake());
        shake.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            @Instrumented
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                VdsAgent.onCheckedChanged(this, compoundButton, isChecked);
                set.setShake(isChecked);
                if(isChecked) {
                    // Enabling shake plays a 200 ms vibration as immediate feedback; disabling it
                    // only stores false.
                    Vibrator vibrator = (Vibrator)getSystemService(Service.VIBRATOR_SERVICE);
                    vibrator.vibrate(200L);
                }
            }
        });

        Switch musicModel = findViewById(R.id.set_music_seq);
        musicModel.setChecked(set.isMusicOrder());
        musicModel.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            @Instrumented
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                VdsAgent.onCheckedChanged(this, compoundButton, isChecked);
                // The order flag is stored on every toggle, with no confirmation step.
                set.setMusicOrder(isChecked);
            }
        });
    }

}
