/*
 * Builds the settings screen. It inflates the layout once, keeps it in a field and reuses it
 * whenever the view is recreated, then reapplies row click handlers, visibility, labels and counts
 * on each resume. While the view exists, a receiver for USB attach and detach broadcasts is
 * registered; on attach it enumerates the device and reveals the update row once device info
 * arrives, and each resume separately shows or hides that row from the current connection state.
 * Several rows choose their content by region or server name from SettingManager, user data comes
 * from UserDao, and lifecycle callbacks are forwarded to VdsAgent alongside the normal fragment
 * calls.
 */
package cn.allenex.naptime.fragment;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbManager;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import cn.allenex.naptime.R;
import cn.allenex.naptime.activity.AboutActivity;
import cn.allenex.naptime.activity.AccountActivity;
import cn.allenex.naptime.activity.HardwareActivity;
import cn.allenex.naptime.activity.LikeActivity;
import cn.allenex.naptime.activity.MessageActivity;
import cn.allenex.naptime.activity.SettingActivity;
import cn.allenex.naptime.activity.SongsActivity;
import cn.allenex.naptime.activity.UserInfoActivity;
import cn.allenex.naptime.activity.WebActivity;
import cn.allenex.naptime.broadcast.UsbConnectionReceiver;
import cn.allenex.naptime.hardware.MyUsbMsgListener;
import cn.allenex.naptime.model.Music;
import cn.allenex.naptime.model.User;
import cn.allenex.naptime.persistence.MusicDownloadedDao;
import cn.allenex.naptime.persistence.MusicLikeDao;
import cn.allenex.naptime.persistence.UserDao;
import cn.allenex.naptime.setting.SettingManager;
import cn.allenex.naptime.utils.SyncManager;

import com.allenex.hardware.hardware.UsbConnManager;
import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.instabug.library.Instabug;
import com.instabug.library.invocation.InstabugInvocationMode;

import java.util.List;

@Instrumented
public class SettingFragment extends Fragment{

    /**
     * Inflated root view kept for the fragment's lifetime, so inflation and toolbar setup run only
     * once even when onCreateView is called again. It is null until the first onCreateView, and
     * the reload and init methods read views from it.
     */
    private View self;
    private static SettingFragment mInstance;
    /**
     * Receiver registered in initReciver and unregistered in onDestroyView; replaced with a new
     * instance on every onCreateView.
     */
    private BroadcastReceiver mReceiver;


    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        if(self == null) {
            // Inflates with attachToRoot false so the container does not adopt the view here; the
            // toolbar title is set only on this first inflation.
            self = LayoutInflater.from(getActivity()).inflate(R.layout.fragment_me, container, false);
            initToolBar(self);
        }

        // A cached view may still sit in the container from an earlier view creation, and a View
        // can have only one parent, so it is detached first; returning it still attached would
        // make the framework's addView throw IllegalStateException.
        if (self.getParent() != null) {
            ViewGroup parent = (ViewGroup) self.getParent();
            parent.removeView(self);
        }

        // Runs on every view creation and is paired with the unregister in onDestroyView, so
        // registrations do not pile up across view recreations.
        initReciver();
        return self;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Undoes the registration made in onCreateView; Android throws IllegalArgumentException
        // when unregistering a receiver that is not registered, so this relies on onCreateView
        // having run first.
        getActivity().unregisterReceiver(mReceiver);
    }

    /**
     * Creates a receiver for USB attach and detach broadcasts and registers it on the host
     * activity. The superclass handles both actions first; on attach only, this override also
     * enumerates the device and installs an IO listener whose device-info callback makes the
     * update row visible.
     */
    private void initReciver() {
        IntentFilter filter = new IntentFilter();
        // Fetched once here and captured by the receiver and its listener, so every broadcast
        // works through this same reference.
        final UsbConnManager usbConnManager = UsbConnManager.getInstance(getActivity());
        filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
        mReceiver = new UsbConnectionReceiver(){
            @Override
            public void onReceive(Context context, Intent intent) {
                super.onReceive(context, intent);
                // Detach broadcasts do nothing beyond the superclass call; hiding the update row
                // after a detach happens in reloadFirmware on the next resume.
                if(intent.getAction().equals(UsbManager.ACTION_USB_DEVICE_ATTACHED)){
                    usbConnManager.enumDevice();
                    // Show the firmware update entry once the attached device reports its info
                    usbConnManager.setIOListener(new MyUsbMsgListener(){
                        @Override
                        protected void onDeviceInfo(String deviceInfo) {
                            super.onDeviceInfo(deviceInfo);
                            // The device-info callback may arrive off the main thread, and views
                            // may only be changed on the UI thread. It may also come after the
                            // fragment has left its activity.
                            Activity activity = getActivity();
                            if (activity == null) {
                                return;
                            }
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // Reads through the cached root rather than the fragment's
                                    // current view; this callback only ever shows the row, never
                                    // hides it.
                                    self.findViewById(R.id.me_update).setVisibility(View.VISIBLE);
                                }
                            });
                        }
                    });
                }
            }
        };
        // Registered on the activity rather than the fragment, so the receiver stays active until
        // onDestroyView removes it.
        getActivity().registerReceiver(mReceiver, filter);
    }


    /**
     * Sets only the title; the toolbar's click handler is attached separately by initLab on every
     * resume.
     */
    private void initToolBar(View self) {
        Toolbar toolbar = self.findViewById(R.id.toolbar);
        toolbar.setTitle(getString(R.string.set_me));
    }

    /**
     * Shows the update row only when the manager reports CONN_SUCC and hides it for every other
     * state. The null checks skip the work when no view has been inflated or the row is absent
     * from the layout.
     */
    private void reloadFirmware() {
        if(self != null){
            View update = self.findViewById(R.id.me_update);
            if(update != null) {
                if(UsbConnManager.getInstance(getActivity()).getConnectedState() == UsbConnManager.CONN_SUCC){
                    update.setVisibility(View.VISIBLE);
                }else{
                    update.setVisibility(View.GONE);
                }
            }
        }
    }

    private void reloadMessage() {
        View red_point = self.findViewById(R.id.me_msg_point);
        if(SettingManager.getInstance().isMessageUnread()){
            red_point.setVisibility(View.VISIBLE);
        }else{
            // INVISIBLE rather than GONE keeps the red dot's space, so the row layout does not
            // shift when it toggles.
            red_point.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Called from onResume, so every listener, visibility and label is reapplied each time the
     * screen returns; setOnClickListener replaces a view's previous listener, so repeating it does
     * not stack handlers.
     */
    private void initViews(View self) {
        reloadMessage();
        // The download row and its divider appear only for mainland China; elsewhere both are GONE
        // and the row gets no click handler in this pass.
        if(SettingManager.getInstance().isChinaMainland()) {
            self.findViewById(R.id.me_download).setVisibility(View.VISIBLE);
            self.findViewById(R.id.me_download_line).setVisibility(View.VISIBLE);
            self.findViewById(R.id.me_download).setOnClickListener(new View.OnClickListener() {
                @Override
                @Instrumented
                public void onClick(View v) {
                    VdsAgent.onClick(this, v);
                    startActivity(new Intent(getActivity(), SongsActivity.class));
                }
            });
        }else{
            self.findViewById(R.id.me_download).setVisibility(View.GONE);
            self.findViewById(R.id.me_download_line).setVisibility(View.GONE);
        }
        self.findViewById(R.id.me_msg).setOnClickListener(new View.OnClickListener() {
            @Override
            @Instrumented
            public void onClick(View v) {
                VdsAgent.onClick(this, v);
                SettingManager.getInstance().setMessageCheckTime();
                startActivity(new Intent(getActivity(), MessageActivity.class));
            }
        });
        self.findViewById(R.id.me_userinfo).setOnClickListener(new View.OnClickListener() {
            @Override
            @Instrumented
            public void onClick(View v) {
                VdsAgent.onClick(this, v);
                startActivity(new Intent(getActivity(), UserInfoActivity.class));
            }
        });

        self.findViewById(R.id.me_setting).setOnClickListener(new View.OnClickListener() {
            @Override
            @Instrumented
            public void onClick(View v) {
                VdsAgent.onClick(this, v);
                startActivity(new Intent(getActivity(), SettingActivity.class));
            }
        });
        self.findViewById(R.id.me_like).setOnClickListener(new View.OnClickListener() {
            @Override
            @Instrumented
            public void onClick(View v) {
                VdsAgent.onClick(this, v);
                startActivity(new Intent(getActivity(), LikeActivity.class));
            }
        });
        self.findViewById(R.id.me_market).setOnClickListener(new View.OnClickListener() {
            @Override
            @Instrumented
            public void onClick(View v) {
                VdsAgent.onClick(this, v);
                Intent intent = new Intent(getActivity(), WebActivity.class).putExtra("webTitle", getString(R.string.set_shop));
                // Exact match on "cn" selects the first URL; every other server name selects the
                // second.
                if(SettingManager.getInstance().getServerName().equals("cn")){
                    intent.putExtra("url", "https://shop.example/");
                }else{
                    intent.putExtra("url", "https://crowdfunding.example/");
                }
                startActivity(intent);
            }
        });

        self.findViewById(R.id.me_help).setOnClickListener(new View.OnClickListener() {
            @Override
            @Instrumented
            public void onClick(View v) {
                VdsAgent.onClick(this, v);
                Intent intent = new Intent(getActivity(), WebActivity.class).putExtra("webTitle", getString(R.string.set_help));
                // Same "cn" rule as the shop row, here choosing between the two help pages.
                if(SettingManager.getInstance().getServerName().equals("cn")){
                    intent.putExtra("url", "https://help-cn.example/");
                }else{
                    intent.putExtra("url", "https://help.example");
                }
                startActivity(intent);
            }
        });

        self.findViewById(R.id.me_about).setOnClickListener(new View.OnClickListener() {
            @Override
            @Instrumented
            public void onClick(View v) {
                VdsAgent.onClick(this, v);
                startActivity(new Intent(getActivity(), AboutActivity.class));
            }
        });
        self.findViewById(R.id.me_update).setOnClickListener(new View.OnClickListener() {
            @Override
            @Instrumented
            public void onClick(View v) {
                VdsAgent.onClick(this, v);
                // Any state other than CONN_IDEL counts as a device being present, so the hardware
                // screen can open in states where reloadFirmware keeps the row hidden, since that
                // method shows it only on CONN_SUCC.
                if (UsbConnManager.getInstance(getActivity()).getConnectedState() != UsbConnManager.CONN_IDEL) {
                    startActivity(new Intent(getActivity(), HardwareActivity.class));
                } else {
                    Toast toast = Toast.makeText(getActivity(), getString(R.string.nap_conn_not_find), Toast.LENGTH_SHORT);
                    VdsAgent.showToast(toast);
                }
            }
        });
        self.findViewById(R.id.me_feedback).setOnClickListener(new View.OnClickListener() {
            @Override
            @Instrumented
            public void onClick(View v) {
                VdsAgent.onClick(this, v);
                // All five attachment types are switched off only for the duration of this
                // feedback invocation and switched back on right after invoke, so the setting left
                // behind afterwards has attachments enabled.
                Instabug.setAttachmentTypesEnabled(false,false,false,false,false);
                Instabug.setEmailFieldVisibility(false);
                Instabug.setShouldPlayConversationSounds(true);
                Instabug.setShakingThreshold(800);
                User user = new UserDao(getActivity()).getUser();
                // Tags the feedback with the stored user's name and account; getUser must return a
                // user here or this dereference fails.
                Instabug.identifyUser(user.getName(), user.getAccount());
                Instabug.invoke(InstabugInvocationMode.NEW_FEEDBACK);
                Instabug.setAttachmentTypesEnabled(true,true,true,true,true);
            }
        });
        // The name comes from a fresh UserDao read on each resume, so changes made on other
        // screens appear when the user returns here.
        TextView username = self.findViewById(R.id.me_username);
        UserDao userDao = new UserDao(getActivity());
        username.setText(userDao.getUser().getName());

        initBindView(self);
        initLab(self);
    }


    private void initLab(View self) {
        // Tapping the toolbar opens the lab screen; the listener holds this fragment to reach its
        // activity and start it.
        self.findViewById(R.id.toolbar).setOnClickListener(new LabClickListener(this));
    }

    /**
     * Shows a banner that prompts account verification and hides it once verified. For mainland
     * China the phone decides: a stored but unverified phone gets the "not verified" texts, while
     * a null or empty phone gets the "not bound" texts. Elsewhere the email decides, and texts are
     * set only when an unverified email is stored.
     */
    private void initBindView(View self) {
        UserDao userDao = new UserDao(getActivity());
        User user = userDao.getUser();
        String phone = user.getPhone();
        View root = self.findViewById(R.id.me_bind);
        if(SettingManager.getInstance().isChinaMainland()){
            if(user.isPhoneVerified()){
                root.setVisibility(View.GONE);
            }else{
                root.setVisibility(View.VISIBLE);
                TextView name = self.findViewById(R.id.me_bind_name);
                TextView des = self.findViewById(R.id.me_bind_description);
                TextView button = self.findViewById(R.id.me_bind_button);
                root.setOnClickListener(new View.OnClickListener() {
                    @Override
                    @Instrumented
                    public void onClick(View v) {
                        VdsAgent.onClick(this, v);
                        startActivity(new Intent(getActivity(), AccountActivity.class));
                    }
                });
                // Null and "" both count as no phone; for example an empty string selects the
                // not-bound wording and the not-bound button text.
                if(phone != null && !phone.equals("")){
                    name.setText(R.string.set_tip_not_verified);
                    des.setText(R.string.set_tip_not_verified_description);
                    button.setText(R.string.set_tip_not_verified_button);
                }else{
                    name.setText(R.string.set_tip_not_binded);
                    des.setText(R.string.set_tip_not_binded_description);
                    button.setText(R.string.set_tip_not_binded_button);
                }
            }
        }else{
            final String email = user.getEmail();
            if(user.isEmailVerified()){
                root.setVisibility(View.GONE);
            }else{
                root.setVisibility(View.VISIBLE);
                TextView name = self.findViewById(R.id.me_bind_name);
                TextView des = self.findViewById(R.id.me_bind_description);
                TextView button = self.findViewById(R.id.me_bind_button);
                root.setOnClickListener(new View.OnClickListener() {
                    @Override
                    @Instrumented
                    public void onClick(View v) {
                        VdsAgent.onClick(this, v);
                        startActivity(new Intent(getActivity(), AccountActivity.class));
                    }
                });
                // With no email stored, the banner is still shown but keeps the texts the layout
                // or an earlier pass left in place; only the stored-but-unverified case sets new
                // texts.
                if(email != null && !email.equals("")){
                    name.setText(R.string.set_tip_not_verified_us);
                    des.setText(R.string.set_tip_not_verified_description_us);
                    button.setText(R.string.set_tip_not_verified_button);
                }
            }
        }
    }

    /**
     * Rebuilds the screen on every resume: views and handlers first, then the update row, then the
     * download and like counts from their DAOs, and finally a user info sync. VdsAgent is notified
     * before the superclass call.
     */
    public void onResume() {
        VdsAgent.onFragmentResume(this);
        super.onResume();
        initViews(self);
        reloadFirmware();

        TextView download_count = self.findViewById(R.id.me_download_num);
        MusicDownloadedDao musicDownloaded = new MusicDownloadedDao(getActivity());
        List<Music> musics = musicDownloaded.find();
        // A null list leaves the previous count text unchanged, while an empty list shows "0"; for
        // example three downloaded songs display "3".
        if(musics != null){
            download_count.setText(""+musics.size());
        }

        TextView like_count = self.findViewById(R.id.me_like_num);
        MusicLikeDao musicLike = new MusicLikeDao(getActivity());
        List<Music> musics_like = musicLike.find();
        if(musics_like != null){
            like_count.setText(""+musics_like.size());
        }
        // Issued last, after the screen has already been filled from locally stored data.
        SyncManager.getInstance().updateUserInfo();
    }

    /**
     * This and the two overrides below run the fragment's own handling and also forward the
     * hidden, paused or visible-hint change to VdsAgent.
     */
    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        VdsAgent.onFragmentHiddenChanged(this, hidden);
    }

    @Override
    public void onPause() {
        super.onPause();
        VdsAgent.onFragmentPause(this);
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        VdsAgent.setFragmentUserVisibleHint(this, isVisibleToUser);
    }
}
