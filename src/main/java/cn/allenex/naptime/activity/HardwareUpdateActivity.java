/*
 * Runs a firmware update over USB and reports the outcome in a modal dialog. A single Timer drives
 * the sequence: after 1 s NapOpen.updatePre is called, after 3 s the firmware file is read and
 * sent, and 2 s after that a fallback may report success. The USB IO listener's onCommSucc and
 * onUpdate callbacks coordinate with that fallback through the isReady flag, and a broadcast
 * receiver reports unplugging. Every outcome ends in showDialog, whose button closes the screen
 * and sets RESULT_UPDATED only for the success dialog.
 */
package cn.allenex.naptime.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbManager;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;

import cn.allenex.naptime.R;
import cn.allenex.naptime.broadcast.UsbConnectionReceiver;
import cn.allenex.naptime.file.FileUtil;
import cn.allenex.naptime.hardware.MyUsbMsgListener;

import com.allenex.hardware.hardware.UsbConnManager;
import com.allenex.hardware.open.NapOpen;
import com.orhanobut.logger.Logger;

import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;

public class HardwareUpdateActivity extends BaseToolbarActivity {

    private UsbConnectionReceiver mUsbReceiver;
    /**
     * Set to true once the firmware has been sent. onCommSucc and the 2 s fallback in
     * updateFirmware each clear it as they show the success dialog, so only one of them shows it;
     * onUpdate clears it as it shows the error.
     */
    private AtomicBoolean isReady = new AtomicBoolean(false);
    /**
     * Runs the steps below; cancelled in onDestroy so none of them runs after the screen is gone.
     */
    private Timer mTimer = new Timer();

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_hardwareupdate);

        initUsbReceiver();
        // java.util.Timer runs its tasks one after another on a single background thread, so the
        // NapOpen calls and the file read stay off the UI thread.
        mTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                new NapOpen(HardwareUpdateActivity.this).updatePre();
            }
        }, 1000);

        mTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                if(!isReady.get()){
                    updateFirmware();
                }
            }
        }, 3000);

    }

    private void updateFirmware(){
        String update = FileUtil.readFile(FileUtil.getFirmwareDir()+"/firmware.bin");
        Logger.d("update"+update);
        new NapOpen(this).update(update);
        // The flag is set only after update returns. A callback that arrives during the send
        // therefore finds isReady false, so onCommSucc shows nothing and the fallback below is
        // what reports success.
        isReady.set(true);
        // If no onCommSucc or onUpdate has cleared isReady within 2 s, success is reported anyway.
        // runOnUiThread is needed because this runs on the timer thread.
        try {
            mTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    // compareAndSet makes this task and onCommSucc compete for one true-to-false
                    // switch: whichever runs first shows success. Once onUpdate has cleared the
                    // flag, neither of them does.
                    if(isReady.compareAndSet(true, false)){
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                showDialog(getString(R.string.hardware_update_succ), getString(R.string.hardware_update_succ_tip));
                            }
                        });
                    }
                }
            }, 2000);
        } catch (IllegalStateException e) {
            // The screen was left while the firmware was being sent: onDestroy cancelled the
            // timer, and no fallback is needed.
        }
    }

    private void initUsbReceiver() {

        initIOListener();

        IntentFilter filter = new IntentFilter();
        filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);

        // Subclassing UsbConnectionReceiver keeps its own handling running through super.onReceive
        // before this screen reacts. A detach shows the disconnect dialog, and confirming it
        // closes the screen.
        mUsbReceiver = new UsbConnectionReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                super.onReceive(context, intent);
                String action = intent.getAction();
                if (action.equals(UsbManager.ACTION_USB_DEVICE_ATTACHED)) {

                } else if (action.equals(UsbManager.ACTION_USB_DEVICE_DETACHED)) {
                    showDialog( getString(R.string.hardware_disconnect), getString(R.string.hardware_try_again));
                }
            }
        };

        registerReceiver(mUsbReceiver, filter);
    }

    private void initIOListener() {
        // The listener's callbacks show their dialogs through runOnUiThread, so the dialogs are
        // created on the UI thread whichever thread makes the call.
        UsbConnManager usbConnManager = UsbConnManager.getInstance(this);
        usbConnManager.setIOListener(new MyUsbMsgListener() {
            @Override
            protected void onUpdate() {
                super.onUpdate();
                isReady.set(false);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showDialog(getString(R.string.hardware_error), getString(R.string.hardware_try_again));
                    }
                });
            }

            @Override
            protected void onCommSucc() {
                super.onCommSucc();
                if(isReady.compareAndSet(true, false)){
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            showDialog(getString(R.string.hardware_update_succ), getString(R.string.hardware_update_succ_tip));
                        }
                    });
                }

            }
        });
    }

    private void showDialog(final String title, String message) {
        // setCancelable(false) leaves the button as the only way out, so every dialog ends by
        // closing the screen.
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(getString(R.string.clock_confirm), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // The success case is recognised by comparing the title with the success
                        // string. Only then does the caller get RESULT_UPDATED; the other dialogs
                        // close the screen without setting a result.
                        if (title.equals(getString(R.string.hardware_update_succ))) {
                            Intent intent = new Intent(HardwareUpdateActivity.this, HardwareActivity.class);
                            setResult(HardwareActivity.RESULT_UPDATED, intent);
                        }
                        onBackPressed();
                    }
                })
                .setCancelable(false)
                .create();
        dialog.show();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancelling drops steps that are still pending but does not interrupt a task that is
        // already running.
        mTimer.cancel();
        unregisterReceiver(mUsbReceiver);
    }
}
