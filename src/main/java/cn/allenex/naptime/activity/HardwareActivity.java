/*
 * Compares the firmware version the headband reports with the newest version the server offers,
 * and runs the update. The two versions arrive asynchronously: the server's Firmware through an
 * HTTP callback, and the headband's version through a USB listener. Each moves to the UI thread
 * before it writes its field and calls showUpdate, so the button state is recomputed whichever
 * version arrives last. A click downloads the file and opens the update screen for a result, which
 * onActivityResult turns into a toast.
 */
package cn.allenex.naptime.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import cn.allenex.naptime.R;
import cn.allenex.naptime.file.FileUtil;
import cn.allenex.naptime.hardware.MyUsbMsgListener;
import cn.allenex.naptime.http.BaseCallback;
import cn.allenex.naptime.http.HttpUtils;
import cn.allenex.naptime.model.Firmware;

import com.allenex.hardware.hardware.Constants;
import com.allenex.hardware.hardware.UsbConnManager;
import com.google.gson.Gson;
import com.growingio.android.sdk.agent.VdsAgent;
import com.orhanobut.logger.Logger;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Response;

/**
 * Headband firmware screen (Me page, me_update). Shows the version the headband reports and the
 * newest one the server offers. Update downloads the server's file as firmware.bin and hands it to
 * HardwareUpdateActivity, whose result 1 means the headband took it.
 */
public class HardwareActivity extends BaseToolbarActivity {
    /**
     * Tags the startActivityForResult call, so onActivityResult reacts only to the update screen's
     * answer.
     */
    private static final int REQUEST_UPDATE = 1;
    /**
     * Package-private, so classes in this package can read it; onActivityResult compares the
     * returned result code with it.
     */
    static final int RESULT_UPDATED = 1;

    private TextView mCurrentVersion;
    private TextView mLatestVersion;
    private TextView mDetail;
    private Button mUpdate;
    /**
     * Both versions start as null and are written only on the UI thread; showUpdate reads null as
     * not known yet.
     */
    private Firmware mFirmware;
    private String mHeadbandVersion;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_hardware);

        initToolBar();
        mCurrentVersion = findViewById(R.id.hardware_current_version);
        mLatestVersion = findViewById(R.id.hardware_latest_version);
        mDetail = findViewById(R.id.hardware_detail);
        mUpdate = findViewById(R.id.hardware_update);
        // downloadFirmware dereferences mFirmware, so the button must not be clickable before
        // initFirmware's callback has set it; showUpdate is what enables it.
        mUpdate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                VdsAgent.onClick(this, v);
                downloadFirmware();
            }
        });
        // The server is asked once per creation, while the headband is asked again on every
        // onResume.
        initFirmware();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // HardwareUpdateActivity sets its own listener, so this one is set again on return.
        initIOListener();
    }

    private void initToolBar() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(getString(R.string.hardware_title));
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    /**
     * The headband answers MSG_REQ_FIRMWARE_VERSION with onFirmware on the reading thread.
     */
    private void initIOListener() {
        UsbConnManager usbConnManager = UsbConnManager.getInstance(this);
        usbConnManager.setIOListener(new MyUsbMsgListener() {
            @Override
            protected void onFirmware(final String version) {
                super.onFirmware(version);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mHeadbandVersion = version;
                        mCurrentVersion.setText(version);
                        showUpdate();
                    }
                });
            }
        });
        // The query is sent after the listener is installed, so the reply reaches this listener
        // rather than a previous one.
        usbConnManager.sendCmd(Constants.MSG_REQ_FIRMWARE_VERSION);
    }

    private void initFirmware() {
        HttpUtils.getInstance().getFirmware(new BaseCallback(this) {
            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // On an unsuccessful response the latest version stays blank and the button keeps
                // its state; super.onResponse runs in both cases.
                if (response.isSuccessful()) {
                    // The body is read here on the callback thread; only the parsed result is
                    // handed to the UI thread.
                    final Firmware firmware = new Gson().fromJson(response.body().string(), Firmware.class);
                    Logger.d(firmware);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mFirmware = firmware;
                            mLatestVersion.setText(firmware.getVersion());
                            mDetail.setText(firmware.getTitle() + "\n" + firmware.getDetail());
                            showUpdate();
                        }
                    });
                }
                super.onResponse(call, response);
            }
        });
    }

    /**
     * Update is offered once both versions are known and they differ.
     */
    private void showUpdate() {
        // Example: headband "1.0.2" and server "1.0.3" enable the button, while equal strings
        // disable it. The versions are compared as exact strings, so "1.0" and "1.0.0" count as
        // different.
        mUpdate.setEnabled(mFirmware != null && mHeadbandVersion != null
                && !mHeadbandVersion.equals(mFirmware.getVersion()));
    }

    private void downloadFirmware() {
        // Disabled first, so a second click cannot start another download while one is running.
        mUpdate.setEnabled(false);
        HttpUtils.getInstance().downloadFile(mFirmware.getUrl(), new BaseCallback(this) {
            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (response.isSuccessful()) {
                    FileUtil.saveFirmware(response, "firmware.bin");
                }
                final boolean isSaved = response.isSuccessful();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // On success the button stays disabled while the update screen runs; on an
                        // HTTP error showUpdate restores it.
                        if (isSaved) {
                            startActivityForResult(new Intent(HardwareActivity.this, HardwareUpdateActivity.class), REQUEST_UPDATE);
                        } else {
                            showUpdate();
                        }
                    }
                });
                super.onResponse(call, response);
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Other request codes are ignored. Any result other than RESULT_UPDATED, including a
        // cancel (0), shows the error toast.
        if (REQUEST_UPDATE == requestCode) {
            Toast.makeText(this, getString(RESULT_UPDATED == resultCode ? R.string.hardware_update_succ
                    : R.string.hardware_error), Toast.LENGTH_SHORT).show();
        }
    }
}
