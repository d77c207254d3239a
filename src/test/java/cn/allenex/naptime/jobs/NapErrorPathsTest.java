package cn.allenex.naptime.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.hardware.usb.UsbManager;
import android.widget.PopupWindow;

import cn.allenex.naptime.R;
import cn.allenex.naptime.activity.HomeActivity;
import cn.allenex.naptime.device.Headband;
import cn.allenex.naptime.device.HeadbandConnection;

import com.allenex.hardware.hardware.USBBroadcastReceiver;
import com.allenex.hardware.hardware.UsbConnManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/**
 * What the Nap page's jobs do when the user or the device says no.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = HeadbandConnection.class)
public class NapErrorPathsTest extends NapScreens {

    @Test
    public void deniedUsbPermissionLeavesTheHeadbandUnconnectedAndTheNapUnstarted() throws Exception {
        HomeActivity home = home().get();
        mHeadband = new Headband(HEADBAND);
        mHeadband.plugIn();
        assertEquals(home.getString(R.string.nap_conn_connecting), ShadowToast.getTextOfLatestToast());

        // the user answers no in the system's dialog
        mApp.sendBroadcast(new Intent(USBBroadcastReceiver.ACTION_USB_PERMISSION)
                .putExtra(UsbManager.EXTRA_DEVICE, mHeadband.getDevice())
                .putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false));
        ShadowLooper.idleMainLooper();
        assertEquals(UsbConnManager.CONN_IDEL, UsbConnManager.getInstance(mApp).getConnectedState());
        assertTrue(mHeadband.getReceivedFrames().isEmpty());

        // the start button asks for the headband instead of starting the nap
        shadowOf(home).clearNextStartedActivities();
        nap(home).findViewById(R.id.nap_start).performClick();
        assertNull(shadowOf(home).getNextStartedActivity());
        PopupWindow popup = shadowOf(mApp).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        assertEquals(home.getString(R.string.nap_conn_not_find), text(popup.getContentView(), R.id.conn_dis_title));
    }
}
