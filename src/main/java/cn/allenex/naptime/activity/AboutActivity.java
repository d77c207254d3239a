/*
 * About screen with a toolbar and a version label that shows the app name and versionName. Tapping
 * the label five times appends the versionCode. The two link buttons open WebActivity with a title
 * and an address chosen by server name, and the score button opens the store listing for this
 * package.
 */
package cn.allenex.naptime.activity;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import cn.allenex.naptime.Constants.Constants;
import cn.allenex.naptime.Constants.ExtraKey;
import cn.allenex.naptime.R;
import cn.allenex.naptime.setting.SettingManager;

import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;

public class AboutActivity extends BaseToolbarActivity {

    /**
     * Counts taps for the lifetime of this activity. It is never reset and is checked for equality
     * with 5, so taps after the fifth change nothing.
     */
    private int clickCount = 0;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);

        initToolBar();
        initVersion();
    }

    private void initToolBar() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(getString(R.string.set_about));
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    private void initVersion() {

        final PackageManager pm = getPackageManager();
        try {
            // Flag 0 asks for no extra package detail, since only the version fields are read. If
            // the lookup fails, the exception is printed and the label is left unset.
            final PackageInfo packageInfo = pm.getPackageInfo(getPackageName(), 0);

            final TextView versionname = findViewById(R.id.about_version);
            versionname.setText(getString(R.string.app_name) + " " + packageInfo.versionName);
            versionname.setOnClickListener(new View.OnClickListener() {
                @Override
                @Instrumented
                public void onClick(View v) {
                    // Reports the click to the GrowingIO agent before the counter runs.
                    VdsAgent.onClick(this, v);
                    clickCount++;
                    // The fifth tap appends the version code
                    if (clickCount == 5) {
                        try {
                            PackageInfo packageInfo = pm.getPackageInfo(getPackageName(), 0);
                            // The code is appended to whatever the label shows at that moment; for
                            // example, "App 1.0" becomes "App 1.0(10)" when versionCode is 10.
                            versionname.setText(versionname.getText() + "(" + packageInfo.versionCode + ")");
                        } catch (PackageManager.NameNotFoundException e) {
                            e.printStackTrace();
                        }
                    }
                }
            });

        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }

    public void onAllenex(View view) {
        Intent intent = new Intent(this, WebActivity.class).putExtra(ExtraKey.WEB_TITLE, getString(R.string.about_allenex));

        // Server name "cn" selects Constants.ABOUT_ENTER, and any other name selects
        // ABOUT_ENTER_EN. onNaptime makes the same choice for its address.
        if(SettingManager.getInstance().getServerName().equals( "cn")){
            intent.putExtra(ExtraKey.EXTRA_URL, Constants.ABOUT_ENTER);
        } else{
            intent.putExtra(ExtraKey.EXTRA_URL, Constants.ABOUT_ENTER_EN);
        }

        startActivity(intent);
    }

    public void onNaptime(View view) {
        Intent intent = new Intent(this, WebActivity.class).putExtra(ExtraKey.WEB_TITLE, getString(R.string.about_naptime));

        if(SettingManager.getInstance().getServerName().equals( "cn")){
            intent.putExtra(ExtraKey.EXTRA_URL, Constants.ABOUT_NAPTIME);
        } else{
            intent.putExtra(ExtraKey.EXTRA_URL, Constants.ABOUT_NAPTIME_EN);
        }

        startActivity(intent);
    }

    public void onScore(View view) {

        // The market scheme with this package id opens the listing in whichever store app handles
        // it.
        Uri uri = Uri.parse("market://details?id=" + getPackageName());
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // No app store client is installed: nothing opens.
        }
    }
}
