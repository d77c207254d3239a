/*
 * Hosts the app's main screen: a three-page pager (nap, data and settings fragments) driven by a
 * MenuLayout, with the status bar colour changing per page. onCreate calls
 * ActivityManager.finishActivitysExcept for this class, builds the pager and asks for microphone
 * access; every onResume asks the server for a version prompt, which is built on the UI thread
 * through runOnUiThread. One full-screen cover ImageView is shared by two guide sequences:
 * howToUse1 then howToUse2, and howToUseData1 then howToUseData2. The data sequence starts the
 * first time page 1 is selected, gated by a SettingManager flag. Leaving by back needs two presses
 * within two seconds.
 */
package cn.allenex.naptime.activity;

import android.Manifest;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.DrawableRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import cn.allenex.naptime.Application;
import cn.allenex.naptime.MainActivity;
import cn.allenex.naptime.R;
import cn.allenex.naptime.fragment.DataFragment;
import cn.allenex.naptime.fragment.NapFragment;
import cn.allenex.naptime.fragment.SettingFragment;
import cn.allenex.naptime.http.DefCallback;
import cn.allenex.naptime.http.HttpUtils;
import cn.allenex.naptime.model.AppVersion;
import cn.allenex.naptime.model.User;
import cn.allenex.naptime.persistence.UserDao;
import cn.allenex.naptime.setting.SettingManager;
import cn.allenex.naptime.utils.ActivityManager;
import cn.allenex.naptime.view.MenuLayout;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.orhanobut.logger.Logger;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import okhttp3.Call;
import okhttp3.Response;

public class HomeActivity extends AppCompatActivity implements ActivityCompat.OnRequestPermissionsResultCallback {

    /**
     * Set by the first back press and cleared by a Timer task 2000 ms later; while it is true, the
     * next back press goes to the default handling and leaves the screen.
     */
    private boolean isPressed = false;
    /**
     * Created lazily by getCover and reused by every guide step, so only one guide image can be on
     * screen at a time; each step swaps its image and its click listener.
     */
    private ImageView cover;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs before the layout is inflated, so the other screens are dealt with even if building
        // the pager fails later.
        ActivityManager.getInstance().finishActivitysExcept(HomeActivity.class);
        setContentView(R.layout.activity_home);
        initViewPager();
        initPermission();

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, not only on creation, so the version prompt can come back after
        // returning from another screen; for the "positive" level, showDialog skips it when
        // SettingManager.isSameDay() is true.
        appVersionCheck();
    }

    private void initViewPager() {
        ViewPager viewPage = findViewById(R.id.home_viewpager);

        // The order fixes the indexes the rest of the class uses: index 1 must be the data page,
        // because onPageSelected colours it and howToUseData1 casts getItem(1) to DataFragment,
        // and howToUse2 jumps to index 2.
        List<Fragment> listFragment = new ArrayList<>();
        listFragment.add(new NapFragment());
        listFragment.add(new DataFragment());
        listFragment.add(new SettingFragment());

        viewPage.setAdapter(new HomeFragmentAdapter(getSupportFragmentManager(), listFragment));
        // onPageSelected fires only when the selection changes, so page 0 shown at start sets no
        // status bar colour here.
        viewPage.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    Window window = getWindow();
                    // setStatusBarColor only takes effect with this flag, and both need API 21,
                    // hence the LOLLIPOP check around them.
                    window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                    if (1 == position) {
                        window.setStatusBarColor(getResources().getColor(R.color.colorStatisticHeader));

                    } else {
                        window.setStatusBarColor(getResources().getColor(R.color.colorPrimaryDark));
                    }

                }

                // The flag is saved before the guide is shown, so the data guide appears at most
                // once for a stored setting, even if the user leaves it halfway.
                if (1 == position && !SettingManager.getInstance().isGuideData()) {
                    SettingManager.getInstance().setGuideData(true);
                    howToUseData1();
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });

        MenuLayout menuLayout = findViewById(R.id.home_menulayout);
        menuLayout.setViewPager(viewPage);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // The layout is inflated again and the pager rebuilt only when one of the two extras is
        // set: "needReset" returns to the nap page, "relaxValid" opens the data page. If both are
        // set, the second wins and the pager ends on page 1. Without either, the screen stays as
        // it is. The old pager's pages leave with it, so none of them resumes outside the window.
        if (!intent.getBooleanExtra("needReset", false) && !intent.getBooleanExtra("relaxValid", false)) {
            return;
        }
        ((ViewPager) findViewById(R.id.home_viewpager)).setAdapter(null);
        setContentView(R.layout.activity_home);
        if (intent.getBooleanExtra("needReset", false)) {
            initViewPager();
            ViewPager viewPage = findViewById(R.id.home_viewpager);
            // false jumps straight to the page without the swipe animation, so the rebuilt screen
            // opens directly on it.
            viewPage.setCurrentItem(0, false);
        }
        if (intent.getBooleanExtra("relaxValid", false)) {
            initViewPager();
            ViewPager viewPage = findViewById(R.id.home_viewpager);
            viewPage.setCurrentItem(1, false);
        }

    }

    private void reSignIn() {
        UserDao userDao = new UserDao(this);
        userDao.getUser();
        HttpUtils.getInstance().refreshToken(new DefCallback() {
            @Override
            public void onResponse(Call call, Response response) throws IOException {
                super.onResponse(call, response);
                if (response.isSuccessful()) {
                    Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd").create();
                    User httpResult = gson.fromJson(response.body().string(), User.class);
                    userDao.updateUser(httpResult);
                } else {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(Application.getInstance(), getString(R.string.toast_token_timeout), Toast.LENGTH_SHORT).show();
                        }
                    });
                    SettingManager.getInstance().clearUser();
                    startActivity(new Intent(HomeActivity.this, MainActivity.class));
                }
            }
        });
    }

    @Override
    public void onBackPressed() {
        // Example: a press at 0 s shows the toast and sets the flag, a press at 1.5 s exits, and a
        // press at 2.5 s counts as a first press again.
        if (isPressed) {
            super.onBackPressed();
        } else {
            isPressed = true;
            Toast.makeText(this, getString(R.string.sign_out_description), Toast.LENGTH_SHORT).show();
            TimerTask timerTask = new TimerTask() {
                @Override
                public void run() {
                    isPressed = false;
                }
            };
            // The TimerTask runs on the Timer's own thread, not the UI thread; it only writes the
            // flag and touches no views.
            new Timer().schedule(timerTask, 2000);
        }
    }

    public void initPermission() {
        // Uses request code 1; onRequestPermissionsResult does not check the code, so any result
        // whose first entry is not granted brings up the dialog.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.RECORD_AUDIO}, 1);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // An empty grantResults array, as happens when the request is interrupted, shows no
        // dialog.
        if (grantResults.length != 0 && grantResults[0] != PackageManager.PERMISSION_GRANTED) {
            AlertDialog dialog = new AlertDialog.Builder(this).setTitle(R.string.permission_record_audio_title)
                    .setMessage(R.string.permission_record_audio_description)
                    .setNegativeButton(getString(R.string.clock_cancel), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    })
                    .setPositiveButton(getString(R.string.go),new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Intent intent = new Intent();
                            // Opens the system details page for this package, where the user can
                            // grant the microphone by hand; the negative button only closes the
                            // dialog.
                            intent.setAction("android.settings.APPLICATION_DETAILS_SETTINGS");
                            Uri uri = Uri.fromParts("package", getPackageName(), null);
                            intent.setData(uri);
                            startActivity(intent);
                        }
                    }).create();
            dialog.show();
        }
    }

    private void appVersionCheck() {
        PackageManager pm = this.getPackageManager();
        try {
            PackageInfo packageInfo = pm.getPackageInfo(getPackageName(), 0);
            // The installed versionName is sent to the server; the reply is handled in the
            // callback, and any dialog is built through showDialog's runOnUiThread.
            HttpUtils.getInstance().appVersion(packageInfo.versionName, new DefCallback() {
                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    if (response.isSuccessful()) {
                        // body().string() consumes the response body, so it is read exactly once
                        // here and parsed by Gson into AppVersion.
                        AppVersion appVersion = new Gson().fromJson(response.body().string(), AppVersion.class);
                        if (appVersion != null) {
                            try {
                                showDialog(appVersion.getTitle(), appVersion.getDetail(), AppVersion.Level.valueOf(appVersion.getLevel()), appVersion.getUrl());
                            } catch (IllegalArgumentException e) {
                                // An unknown or missing level shows no prompt.
                            }
                            Logger.d(appVersion);

                        }

                    }

                }
            });

        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * Level rules: "positive" is skipped when isSameDay() is true; otherwise the dialog cannot be
     * dismissed by back or an outside touch, and "unsupported" gets no cancel button, so its only
     * way out is the update button. Example: "positive" on a new day shows both buttons;
     * "unsupported" shows only the update button.
     */
    private void showDialog(String title, String message, AppVersion.Level level, final String url) {
        if (level.equals(AppVersion.Level.positive) && (SettingManager.getInstance().isSameDay())) {
            return;
        } else {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    AlertDialog.Builder builder = new AlertDialog.Builder(HomeActivity.this).setTitle(title)
                            .setMessage(message)
                            .setPositiveButton(getString(R.string.app_go), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    onUpdate();
                                }
                            })
                            .setCancelable(false);
                    if (!level.equals(AppVersion.Level.unsupported)) {
                        builder.setNegativeButton(getString(R.string.app_cancel), null);
                    }
                    builder.create()
                            .show();

                }
            });

        }
    }

    private void onUpdate() {
        // A market: URI opens the store listing for this package; NEW_TASK lets the store start in
        // its own task.
        Uri uri = Uri.parse("market://details?id=" + getPackageName());
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // No app store client is installed: nothing opens.
        }
    }

    private void onUrl(String url) {
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        Uri content_url = Uri.parse(url);
        intent.setData(content_url);
        startActivity(intent);
    }

    public interface OnGuideListener {
        void onClickHowToUseData1();
    }

    /**
     * Only the first call builds the view: MATCH_PARENT with FIT_XY stretches the picture over the
     * whole layout, and elevation 100 draws it above sibling views with lower elevation. Later
     * calls only change the picture.
     */
    private ImageView getCover(@DrawableRes int resId) {
        if (cover == null) {
            RelativeLayout.LayoutParams rl = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            cover = new ImageView(this);
            cover.setLayoutParams(rl);
            cover.setScaleType(ImageView.ScaleType.FIT_XY);
            cover.setElevation(100);
        }
        cover.setImageResource(resId);
        return cover;
    }

    /**
     * Adds the cover and fades it in over 800 ms; a tap goes to howToUse2, which reuses the same
     * attached view rather than adding it again.
     */
    public void howToUse1() {
        final RelativeLayout layout = findViewById(R.id.home_layout);
        final View view = getCover(R.mipmap.pic_guide_how_to_use_1);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                howToUse2();
            }
        });
        layout.addView(view);

        ValueAnimator animator = ObjectAnimator.ofFloat(view, "alpha", 0, 1);
        animator.setDuration(800);
        animator.start();
    }

    /**
     * Depends on howToUse1 having already added the cover: this step only swaps the picture, moves
     * the pager to index 2 without animation and makes the next tap remove the cover.
     */
    public void howToUse2() {
        final RelativeLayout layout = findViewById(R.id.home_layout);
        View view = getCover(R.mipmap.pic_guide_how_to_use_2);

        ViewPager viewPage = findViewById(R.id.home_viewpager);
        viewPage.setCurrentItem(2, false);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                layout.removeView(cover);
            }
        });

    }

    public void howToUseData1() {
        final RelativeLayout layout = findViewById(R.id.home_layout);
        final View view = getCover(R.mipmap.pic_guide_data_more);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                layout.removeView(cover);
                ViewPager viewPager = findViewById(R.id.home_viewpager);
                // getItem returns the fragment instance held in the adapter's list; the instanceof
                // check keeps the cast from failing if index 1 holds something else.
                Fragment dataFragment = ((FragmentStatePagerAdapter) (viewPager.getAdapter())).getItem(1);
                if (dataFragment instanceof DataFragment) {
                    ((DataFragment) dataFragment).scrollToBottom();
                    // The delay runs on a Timer thread, so howToUseData2, which changes views, is
                    // sent back to the UI thread with runOnUiThread.
                    new Timer().schedule(new TimerTask() {
                        @Override
                        public void run() {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    howToUseData2();
                                }
                            });

                        }
                    }, 200);
                }
            }
        });
        layout.addView(view);
    }

    public void howToUseData2() {
        final RelativeLayout layout = findViewById(R.id.home_layout);
        final View view = getCover(R.mipmap.pic_guide_data_music);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                layout.removeView(cover);

            }
        });
        layout.addView(view);
    }

    /**
     * Serves fragments from the list given to the constructor, so positions run from 0 to size-1
     * and getItem hands back the same instances each time, which howToUseData1 relies on.
     */
    public class HomeFragmentAdapter extends FragmentStatePagerAdapter {

        private List<Fragment> mFragmentList;

        public HomeFragmentAdapter(FragmentManager fm, List<Fragment> list) {
            super(fm);
            mFragmentList = list;
        }

        @Override
        public Fragment getItem(int position) {
            Fragment fragment = mFragmentList.get(position);
            return fragment != null ? mFragmentList.get(position) : null;

        }

        @Override
        public int getCount() {
            return mFragmentList.size();
        }
    }
}
