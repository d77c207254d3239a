/*
 * Runs the nap home screen: it builds one root view, sends the start button and the shortcut cards
 * to other screens, and mirrors the USB device connection in the lights and circle animations.
 * initViews takes the shared UsbConnManager, installs a listener whose onDeviceInfo callback
 * starts the one-time default noise and switches the animations to active, then enumerates
 * devices. A broadcast receiver, registered in onCreateView and unregistered in onDestroyView,
 * handles attach and detach events by showing progress in the connection popup or a toast and
 * re-enumerating on attach. The isNeedAction flag is cleared when a nap starts and set again in
 * onResume, so USB events are ignored while the nap screen is in front. onResume refreshes the
 * clock, noise and music cards from SettingManager and restarts the animations, and onPause stops
 * them.
 */
package cn.allenex.naptime.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbManager;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import cn.allenex.naptime.Application;
import cn.allenex.naptime.R;
import cn.allenex.naptime.activity.ClockActivity;
import cn.allenex.naptime.activity.HomeActivity;
import cn.allenex.naptime.activity.MusicSelectActivity;
import cn.allenex.naptime.activity.NoiseActivity;
import cn.allenex.naptime.activity.RelaxActivity;
import cn.allenex.naptime.activity.WebActivity;
import cn.allenex.naptime.broadcast.UsbConnectionReceiver;
import cn.allenex.naptime.hardware.MyUsbMsgListener;
import cn.allenex.naptime.model.Noise;
import cn.allenex.naptime.persistence.UserDao;
import cn.allenex.naptime.player.MediaManager;
import cn.allenex.naptime.player.NoiseProvider;
import cn.allenex.naptime.setting.SettingManager;
import cn.allenex.naptime.thirdparty.GrowingIOManager;
import cn.allenex.naptime.utils.LogUtil;
import cn.allenex.naptime.utils.NoiseUtil;
import cn.allenex.naptime.view.CirclePoint;
import cn.allenex.naptime.view.CircleView;
import cn.allenex.naptime.view.ConnPopupWindow;
import cn.allenex.naptime.view.LightsView;

import com.allenex.hardware.hardware.UsbConnManager;
import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;

/**
 * The VdsAgent calls at the top of each click handler and lifecycle method report these events to
 * the GrowingIO SDK.
 */
@Instrumented
public class NapFragment extends Fragment {

    //侦视USB变化类
    private BroadcastReceiver mReceiver;

    /**
     * Shared manager obtained in initViews; comparing its connected state with CONN_SUCC decides
     * whether start opens the nap or the popup, and which animation runs.
     */
    private UsbConnManager mUsbConnManager;

    /**
     * Root view kept across onDestroyView and onCreateView, so views, listeners and device
     * enumeration are set up only on the first inflation.
     */
    private View self;

    /**
     * Request code for the help page, matched again in onActivityResult.
     */
    private final int HOW_TO_USE = 1;

    /**
     * True while this screen should react to USB attach and detach; false from starting a nap
     * until the next onResume.
     */
    private boolean isNeedAction = true;

    private CircleView mCircleView;
    private LightsView mLightsView;

    /**
     * Popup shown when start is pressed with no device; while it is showing, the receiver reports
     * connecting, success and failure to it instead of using toasts.
     */
    private ConnPopupWindow mConnPopupWindow;

    private static NapFragment mInstance;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Only the first call inflates; later calls reuse the cached view with its listeners
        // already in place.
        if (self == null) {
            self = LayoutInflater.from(getActivity()).inflate(R.layout.fragment_nap, container, false);
            initToolBar(self);
            initViews(self);
        }
        // A cached view can still be attached to the previous container, and a view that has a
        // parent cannot be added to another one, so it is detached first.
        if (self.getParent() != null) {
            ViewGroup p = (ViewGroup) self.getParent();
            p.removeView(self);
        }
        // Registered on every view creation, balanced by the unregister in onDestroyView.
        initReciver();
        return self;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Balances the registration done by initReciver in onCreateView.
        getActivity().unregisterReceiver(mReceiver);
    }

    private void initToolBar(View v) {
        Toolbar toolbar = v.findViewById(R.id.toolbar);
        // Also called again once the device reports its info, so the title is refreshed after a
        // connection.
        if (!SettingManager.getInstance().isCustomMade()) {
            toolbar.setTitle(getString(R.string.nap_nap));
        } else {
            toolbar.setTitle(getString(R.string.xikang_title));
        }
    }

    private void initViews(View v) {
        View start = v.findViewById(R.id.nap_start);
        start.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                VdsAgent.onClick(this, view);
                // With a connected device, isNeedAction is cleared so the receiver ignores USB
                // events during the nap, and any playing media is stopped before the relax screen
                // opens.
                if (UsbConnManager.CONN_SUCC == mUsbConnManager.getConnectedState()) {
                    isNeedAction = false;
                    //跳转小睡页
                    MediaManager.getInstance(getActivity()).stop();
                    startActivity(new Intent(getActivity(), RelaxActivity.class));
                    LogUtil.pi(LogUtil.logMessage(LogUtil.getFileName(), LogUtil.getLineNumber(), "开始小睡"));
                } else {
                    // A new popup is created only when none is showing, so repeated taps do not
                    // stack popups.
                    if (mConnPopupWindow == null || !mConnPopupWindow.isShowing()) {
                        mConnPopupWindow = new ConnPopupWindow(getActivity(), false);
                        VdsAgent.showAtLocation(mConnPopupWindow, view, Gravity.CENTER, 0, 0);
                    }
                }
            }
        });

        mLightsView = v.findViewById(R.id.nap_lights);
        mCircleView = v.findViewById(R.id.nap_circle);

        //跳转闹钟页
        View clock = v.findViewById(R.id.nap_clock);
        clock.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                VdsAgent.onClick(this, view);
                startActivity(new Intent(getActivity(), ClockActivity.class));
            }
        });

        //跳转音乐播放
        View music = v.findViewById(R.id.nap_music);
        music.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                VdsAgent.onClick(this, view);
                startActivity(new Intent(getActivity(), MusicSelectActivity.class));
            }
        });

        //跳转白噪音页面
        View noise = v.findViewById(R.id.nap_whitenoise);
        noise.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                VdsAgent.onClick(this, view);
                startActivity(new Intent(getActivity(), NoiseActivity.class));
            }
        });

        // Taken with the application context, so the manager does not hold on to the activity.
        mUsbConnManager = UsbConnManager.getInstance(getActivity().getApplicationContext());

        // When the device reports its info, the default noise is started once, and through
        // runOnUiThread the title is refreshed and both animations go active.
        mUsbConnManager.setIOListener(new MyUsbMsgListener() {
            @Override
            protected void onDeviceInfo(String deviceInfo) {
                super.onDeviceInfo(deviceInfo);
                //初始化媒体播放
                initMediaPlayer();
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        initToolBar(self);

                        mLightsView.onActive();
                        mCircleView.onActive();
                    }
                });
            }
        });
        //启动枚举设备
        mUsbConnManager.enumDevice();

        initHowToUse(v);
    }

    private void initHowToUse(View v) {
        final SettingManager settingManager = SettingManager.getInstance();
        // The guide overlay appears until it is tapped once; the tap stores the flag, opens a help
        // page chosen by whether the server name is "cn", and hides the overlay.
        if (!settingManager.isGuideHowToUse()) {
            final View guide = v.findViewById(R.id.nap_how_to_use);
            guide.setVisibility(View.VISIBLE);
            guide.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    VdsAgent.onClick(this, v);
                    settingManager.setGuideHowToUse(true);
                    Intent intent = new Intent(getActivity(), WebActivity.class).putExtra("webTitle", getString(R.string.set_help));
                    if (SettingManager.getInstance().getServerName().equals("cn")) {
                        intent.putExtra("url", "https://help.vendor-cn.example/knowledgebase/how-to-use-naptime-light/");
                    } else {
                        intent.putExtra("url", "https://help.vendor.example/knowledgebase/how-to-use-naptime/");
                    }
                    // Started for a result so that onActivityResult can continue the guide in the
                    // host activity.
                    startActivityForResult(intent, HOW_TO_USE);
                    guide.setVisibility(View.GONE);
                }
            });
        }

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any result code is accepted; only the request code and the type of the host activity are
        // checked.
        if (HOW_TO_USE == requestCode) {
            if (getActivity() instanceof HomeActivity) {
                ((HomeActivity) getActivity()).howToUse1();
            }
        }
    }

    private void initMediaPlayer() {
        // The static flag is cleared before the thread starts, so a second device info callback in
        // the same process does not play the default noise again.
        if (Application.isFirstTime) {
            Application.isFirstTime = false;
            // Taken now, as the fragment may have left its activity by the time the thread runs.
            final Context context = getActivity();
            // Selecting the noise and playing it run on a separate thread rather than the caller's
            // thread.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // The default noise has id 0 and a raw resource URI built from the package
                    // name and the river sound's resource id.
                    NoiseProvider.getInstance().setCurNoise(new Noise(0,context.getString(R.string.noise_river),"android.resource://" + context.getPackageName() + "/" + R.raw.river));
                    MediaManager.getInstance(context).playOnce();
                }
            }).start();
        }
    }


    /**
     * Builds a receiver for USB attach and detach broadcasts and registers it on the host
     * activity.
     */
    private void initReciver() {
        IntentFilter usbFilter = new IntentFilter();
        usbFilter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        usbFilter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);

        mReceiver = new UsbConnectionReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                // On attach, the connecting state is shown, devices are enumerated again and the
                // IO listener is replaced by one that also reports success and uploads the stored
                // user.
                if (action.equals(UsbManager.ACTION_USB_DEVICE_ATTACHED)) {
                    if (isNeedAction) {
                        if (mConnPopupWindow != null && mConnPopupWindow.isShowing()) {
                            mConnPopupWindow.onConnecting();
                        } else {
                            VdsAgent.showToast(Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.nap_conn_connecting), Toast.LENGTH_SHORT));
                        }
                        //枚举设备
                        mUsbConnManager.enumDevice();
                        mUsbConnManager.setIOListener(new MyUsbMsgListener() {
                            @Override
                            protected void onDeviceInfo(String deviceInfo) {
                                super.onDeviceInfo(deviceInfo);
                                //初始化媒体播放
                                initMediaPlayer();
                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        //更改ToolBar显示
                                        initToolBar(self);
                                        if (mConnPopupWindow != null && mConnPopupWindow.isShowing()) {
                                            mConnPopupWindow.onSuccess();
                                        } else {
                                            VdsAgent.showToast(Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.nap_conn_success), Toast.LENGTH_SHORT));
                                        }
                                        mLightsView.onActive();
                                        mCircleView.onActive();
                                    }
                                });
                                // Runs on the callback's own thread, after the UI work has been
                                // posted, not inside the runnable.
                                GrowingIOManager.uploadCSAPI(new UserDao(getActivity()).getUser());
                            }
                        });
                    }

                } else if (action.equals(UsbManager.ACTION_USB_DEVICE_DETACHED)) {
                    // On detach, the animations are switched off only if the manager still reports
                    // CONN_SUCC; failure is then shown in the popup or a toast.
                    if (isNeedAction) {
                        if (UsbConnManager.CONN_SUCC == mUsbConnManager.getConnectedState()) {
                            mLightsView.onInActive();
                            mCircleView.onInActive();
                        }
                        if (mConnPopupWindow != null && mConnPopupWindow.isShowing()) {
                            mConnPopupWindow.onFailure();
                        } else {
                            VdsAgent.showToast(Toast.makeText(getActivity(), getResources().getString(R.string.nap_conn_failure), Toast.LENGTH_SHORT));
                        }
                    }
                }
                // The base receiver handles the intent after the fragment's own handling, for both
                // actions.
                super.onReceive(context, intent);
            }
        };

        getActivity().registerReceiver(mReceiver, usbFilter);
    }

    public NapFragment() {

    }

    @Override
    public void onResume() {
        VdsAgent.onFragmentResume(this);
        super.onResume();
        // Registers a receiver on return only when a nap was started and no receiver exists yet.
        if (!isNeedAction && mReceiver == null) {
            initReciver();
        }
        // Reset on every resume, so USB events are handled again after returning from the nap
        // screen.
        isNeedAction = true;
        onChangeAnimationState(true);
        //init Smart Clock
        initClockCard();
        //init Noise
        initNoiseCard();
        //init Music
        initMusicCard();
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        VdsAgent.setFragmentUserVisibleHint(this, isVisibleToUser);
        super.setUserVisibleHint(isVisibleToUser);
        // In a pager the hint changes while the fragment stays resumed, so animations start and
        // stop on visibility as well.
        onChangeAnimationState(isVisibleToUser);
    }

    private void initClockCard() {
        // The cards read the settings on every resume, so changes made on other screens appear
        // when the user returns.
        CirclePoint circlePoint = getView().findViewById(R.id.nap_clock_circle);
        TextView circleText = getView().findViewById(R.id.nap_clock_text);
        boolean isIntelligent = SettingManager.getInstance().getClockIntelligent();
        circlePoint.setChecked(isIntelligent);
        if (isIntelligent) {
            circleText.setText(getResources().getString(R.string.nap_clock_intelli_open));
        } else {
            circleText.setText(getResources().getString(R.string.nap_clock_intelli_close));
        }

        TextView normalClock = getView().findViewById(R.id.nap_clock_time);
        if (!SettingManager.getInstance().getClockNormal()) {
            normalClock.setText(getResources().getString(R.string.nap_clock_intelli_close));
            normalClock.setTextColor(getActivity().getResources().getColor(R.color.colorTextSecondary));
        } else {
            String time = SettingManager.getInstance().getClockNormalTime();
            // An enabled normal clock with no saved time shows the same closed text and secondary
            // color as a disabled one.
            if (time == null || time.equals("")) {
                normalClock.setText(getResources().getString(R.string.nap_clock_intelli_close));
                normalClock.setTextColor(getActivity().getResources().getColor(R.color.colorTextSecondary));
            } else {
                normalClock.setText(time);
                normalClock.setTextColor(getActivity().getResources().getColor(R.color.colorTextGeneral));
            }
        }
    }

    private void initNoiseCard() {
        TextView textView = self.findViewById(R.id.noise_name);
        if (!SettingManager.getInstance().getNoiseState()) {
            textView.setText(getResources().getString(R.string.nap_clock_intelli_close));
        } else {
            // The saved noise id is resolved to a Noise so that its title can be shown.
            int id = SettingManager.getInstance().getNoiseId();
            Noise noise = NoiseUtil.getNoiseById(getActivity(), id);
            textView.setText(noise.getTitle());
        }
    }

    private void initMusicCard() {
        TextView textView = self.findViewById(R.id.music_name);
        String name = SettingManager.getInstance().getChannelName();
        // An empty channel name falls back to the smart music label.
        if (name.equals("")) {
            textView.setText(getResources().getString(R.string.music_smartmusic));
        } else {
            textView.setText(name);
        }
    }


    @Override
    public void onPause() {
        VdsAgent.onFragmentPause(this);
        super.onPause();
        onChangeAnimationState(false);
    }

    /**
     * True shows either the steady active state with a device connected, or the shine cycle and a
     * reset circle without one; false only stops the lights. The null check covers calls made
     * before initViews has found the views.
     */
    private void onChangeAnimationState(boolean isAimating) {
        if (mLightsView != null && mCircleView != null) {
            if (isAimating) {
                if (UsbConnManager.CONN_SUCC == mUsbConnManager.getConnectedState()) {
                    mLightsView.onActived();
                    mCircleView.onActived();
                } else {
                    mLightsView.onShineCycle();
                    mCircleView.reset();
                }
            } else {
                mLightsView.onStop();
            }
        }
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // Only reports the hidden state to the analytics agent; the animations are not changed
        // here.
        VdsAgent.onFragmentHiddenChanged(this, hidden);
    }
}
