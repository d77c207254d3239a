/*
 * Runs once at process start to store the application object for getInstance and to start the HTTP
 * client, logger, crash reporting, bug reporting, analytics, music cache proxy, push and tracking
 * libraries, in the fixed order of calls in onCreate. attachBaseContext runs before onCreate and
 * installs MultiDex first, so classes in secondary dex files can load before any of that setup
 * runs.
 */
package cn.allenex.naptime;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.LocaleList;
import android.support.multidex.MultiDex;
import android.util.DisplayMetrics;

import cn.allenex.naptime.http.CacheProxyServer;
import cn.allenex.naptime.http.HttpUtils;
import cn.allenex.naptime.thirdparty.buglyapi.BuglyManager;
import cn.allenex.naptime.thirdparty.mipush.MiPushManager;
import cn.allenex.naptime.utils.Key;

import com.crashlytics.android.answers.Answers;
import com.growingio.android.sdk.collection.GrowingIO;
import com.instabug.library.Instabug;
import com.instabug.library.invocation.InstabugInvocationEvent;
import com.orhanobut.logger.Logger;

import io.fabric.sdk.android.Fabric;

import java.util.Locale;

public class Application extends android.app.Application {

    /**
     * Set in onCreate, so getInstance returns null until onCreate has run.
     */
    private static Application mApplication;

    public static boolean isFirstTime = true;

    public static Application getInstance() {
        return mApplication;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Assigned before the init calls below, so getInstance already returns this object while
        // they run.
        mApplication = this;

        initOkHttp();
        initLogger();
        initBugly();
        initInstabug();
        initAnswers();
        initMusicCache();
        initMiPush();
        initGrowingIO();
    }

    /**
     * The result of getInstance is dropped; the call is made only for its side effect. initBugly,
     * initMusicCache and initMiPush follow the same pattern.
     */
    private void initOkHttp() {
        HttpUtils.getInstance();
    }

    private void initLogger() {
        Logger.init(getString(R.string.app_name));
    }

    private void initBugly() {
        BuglyManager.getInstance(this);
    }

    private void initAnswers() {
        Fabric.with(this, new Answers());
    }

    private void initMusicCache() {
        CacheProxyServer.getInstance();
    }

    private void initMiPush() {
        MiPushManager.getInstance();
    }

    private void initInstabug() {
        // With InstabugInvocationEvent.NONE, no user gesture is set to open the reporting screen.
        new Instabug.Builder(this, Key.decode("105C5BBA45EC2CC4616EA78D53CBF863907BC7BFC5B78780CA92CA79E22B7E81D67DE927CC1097357FFFC40E1A51007C"))
                .setInvocationEvent(InstabugInvocationEvent.NONE)
                .build();
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // MultiDex.install has to run here, before onCreate, because on older platforms classes
        // outside the main dex file cannot load until it has run.
        MultiDex.install(this);
    }

    @SuppressWarnings("deprecation")
    private void initLanguage() {
        Resources resources = getApplicationContext().getResources();
        DisplayMetrics dm = resources.getDisplayMetrics();

        Configuration config = resources.getConfiguration();
        config.locale = Locale.getDefault();
        if (!config.locale.getLanguage().equals(Locale.SIMPLIFIED_CHINESE.getLanguage())) {
            config.locale = Locale.ENGLISH;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            config.setLocales(new LocaleList(config.locale));
        }
        resources.updateConfiguration(config, dm);
    }

    private void initGrowingIO() {

        // Tracking starts only when the package name lacks "test", so a package id containing
        // ".test" skips it.
        if (!getPackageName().contains("test")) {

            GrowingIO.startWithConfiguration(this, new com.growingio.android.sdk.collection.Configuration()
                    .useID()
                    .trackAllFragments()
                    .setChannel("play"));

        }
    }

}
