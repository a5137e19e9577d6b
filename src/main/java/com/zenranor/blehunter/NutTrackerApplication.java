/*
 * Sets up process-wide state for the app: multidex and tracker context in attachBaseContext, then
 * analytics, bootstrap, lifecycle observers and the tracker manager in onCreate. Activity creation
 * and destruction keep a stack of activity simple names and apply a stored locale. Process start
 * and stop events flip a shared foreground flag and, for a logged-in user, start NutTrackerService
 * with a foreground or background action. Values posted to pageLiveData trigger an upload of the
 * tracker type and token.
 */
package com.zenranor.blehunter;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.Observer;
import androidx.lifecycle.OnLifecycleEvent;
import androidx.lifecycle.ProcessLifecycleOwner;

import com.bytedance.boost_multidex.BoostMultiDex;
import com.zenranor.blehunter.db.AppDatabase;
import com.zenranor.blehunter.service.NutTrackerService;

import common.base.boot.Bootstrap;
import common.tracker.app.AppConfig;
import com.zenranor.blehunter.Analytics;
import common.tracker.app.data.TrackerRepository;
import app.shared.core.account.UserManager;
import common.tracker.app.sync.TrackerManager;
import common.tracker.app.sync.TrackerFactory;
import common.tracker.app.sync.CloudSync;
import app.shared.core.util.PermissionUtils;
import common.tracker.app.util.LocaleUtils;
import common.tracker.app.util.LocaleHelper;

import java.io.File;
import java.util.Locale;
import java.util.Stack;

public class NutTrackerApplication extends Application implements LifecycleObserver {

    /**
     * Assigned at the start of onCreate; getInstance returns null before that.
     */
    public static NutTrackerApplication instance;

    /**
     * Changed only by onForegroundChanged, and only on a real transition, so repeated lifecycle
     * events send no duplicate service actions.
     */
    public static volatile boolean appForeground = false;
    public TrackerManager trackerManager;

    /**
     * Holds simple class names, so two instances of the same activity push the same name twice.
     * remove(Object) then drops the lowest matching entry, not the top one.
     */
    public Stack<String> activityStack = new Stack<>();

    /**
     * Every value set here reaches the observer registered in observePageChanges, which runs
     * syncTrackerData.
     */
    public MutableLiveData<String> pageLiveData = new MutableLiveData<>();

    public synchronized static NutTrackerApplication getInstance() {
        return instance;
    }

    public AppConfig appConfig;

    @Override
    public void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Done in attachBaseContext so the dex setup and the tracker context are in place before
        // onCreate runs.
        BoostMultiDex.install(base);
        TrackerFactory.attachContext(base);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set before the init calls below so that anything they reach through getInstance sees
        // this object.
        instance = this;
        appConfig = new AppConfig();
        Analytics.init(this);
        Bootstrap.init(this);

        registerLifecycleObserver();
        registerActivityCallbacks();
        observePageChanges();
        // The page observer is registered before the tracker exists, which is why syncTrackerData
        // checks trackerManager for null.
        initTrackerManager();
        removeStaleZoomTables();
    }

    // 删除遗留文件
    public final void removeStaleZoomTables() {
        try {
            SharedPreferences preferences = getSharedPreferences("google_bug", MODE_PRIVATE);
            if (!preferences.contains("fixed")) {
                File file = new File(getFilesDir(), "ZoomTables.data");
                file.delete();
                preferences.edit().putBoolean("fixed", true).apply();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static boolean isAppForeground() {
        return appForeground;
    }

    public String getCacheFilePath() {
        // Returns "" when external cache storage is unavailable.
        File dir = getExternalCacheSubdir("file");
        return dir != null ? dir.getPath() : "";
    }

    /**
     * Creates only one directory level and ignores mkdir's result, so the returned File may not
     * exist. It returns null when there is no external cache dir.
     */
    public final File getExternalCacheSubdir(String subdir) {
        File file = getExternalCacheDir();
        if (file != null) {
            String path = file.getPath();
            String dirPath = path + File.separator + subdir;
            File dir = new File(dirPath);
            if (!dir.exists()) {
                dir.mkdir();
            }
            return dir;
        }
        return null;
    }

    public AppDatabase getAppDatabase() {
        return AppDatabase.getInstance(this, appConfig);
    }

    public TrackerRepository getTrackerRepository() {
        return TrackerRepository.getInstance(getAppDatabase());
    }

    public void setCurrentPage(String page) {
        // Posted to the main looper because LiveData.setValue must run on the main thread, which
        // lets callers use this from any thread.
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                // A null or empty page is dropped, so it neither reaches observers nor updates the
                // tracker.
                if (pageLiveData == null || TextUtils.isEmpty(page)) {
                    return;
                }
                pageLiveData.setValue(page);
                if (trackerManager != null) {
                    trackerManager.updatePage(NutTrackerApplication.this, page);
                }
            }
        });
    }

    /**
     * Reflects the most recently created activity still alive, not the value last given to
     * setCurrentPage.
     */
    public String getCurrentPage() {
        return activityStack.isEmpty() ? null : activityStack.peek();
    }

    public final void observePageChanges() {
        if (pageLiveData != null) {
            // Registered with observeForever and never removed, so it lives for the whole process.
            pageLiveData.observeForever(new Observer<String>() {
                @Override
                public void onChanged(String item) {
                    syncTrackerData();
                }
            });
        }
    }

    public final void registerLifecycleObserver() {
        ProcessLifecycleOwner.get().getLifecycle().addObserver(this);
    }

    public final void registerActivityCallbacks() {
        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                if (activityStack != null) {
                    String className = activity.getClass().getSimpleName();
                    activityStack.push(className);
                }
                // 语言切换
                String language = LocaleHelper.getLanguage(activity);
                String country = LocaleHelper.getCountry(activity);
                // The stored language and country are applied only when both are present and
                // LocaleUtils reports them not yet applied to this activity.
                if (!(TextUtils.isEmpty(language) || TextUtils.isEmpty(country) || LocaleUtils.isLocaleApplied(activity))) {
                    Locale locale = new Locale(language, country);
                    LocaleUtils.setLocale(activity, locale);
                }
            }

            @Override
            public void onActivityStarted(Activity activity) {
            }

            @Override
            public void onActivityResumed(Activity activity) {
            }

            @Override
            public void onActivityPaused(Activity activity) {
            }

            @Override
            public void onActivityStopped(Activity activity) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
                if (activityStack != null) {
                    activityStack.remove(activity.getClass().getSimpleName());
                }
            }
        });
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    public void onAppBackground() {
        // ON_STOP passes background = true and ON_START passes false.
        onForegroundChanged(true);
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    public void onAppForeground() {
        onForegroundChanged(false);
    }

    public final void onForegroundChanged(boolean background) {
        // appForeground starts false, so an ON_STOP before any ON_START changes nothing.
        if (background && appForeground) {
            appForeground = false;
            sendBackgroundAction();
        } else if (!background && !appForeground) {
            appForeground = true;
            sendForegroundAction();
        }
    }

    public final void startTrackerService(String action) {
        try {
            Intent intent = new Intent(NutTrackerApplication.this, NutTrackerService.class);
            intent.setAction(action);
            // Failures are only printed. On newer Android versions startService can throw
            // IllegalStateException when the app may not start background services.
            startService(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public final void sendForegroundAction() {
        if (UserManager.getInstance().isLoggedIn()) {
            startTrackerService("com.wellelio.action.app.foreground");
        }
    }

    public final void sendBackgroundAction() {
        if (UserManager.getInstance().isLoggedIn()) {
            startTrackerService("com.wellelio.action.app.background");
        }
    }

    public void initTrackerManager() {
        // An existing manager is reused, but start is called on every invocation.
        if (trackerManager == null) {
            trackerManager = TrackerFactory.create(this);
        }
        trackerManager.start(this);
    }

    public void setTrackerEnabled(boolean enabled) {
        if (trackerManager != null) {
            trackerManager.setEnabled(this, enabled);
        }
    }

    // 获取Trackermanager状态；
    public boolean isTrackerReady() {
        // Ready means the manager exists, is not disabled, and has a non-empty token.
        return trackerManager != null && !trackerManager.isDisabled(this)
                && !TextUtils.isEmpty(trackerManager.getToken(this));
    }

    public void stopTracking() {
        if (trackerManager != null) {
            trackerManager.stop(this);
        }
    }


    public PackageInfo getPackageInfo2() {
        PackageInfo packageInfo = null;
        try {
            PackageManager manager = getPackageManager();
            // Flags 0 request only basic package data; the method returns null if the lookup
            // throws.
            packageInfo = manager.getPackageInfo(
                    getPackageName(), 0
            );
        } catch (Exception e) {
            e.printStackTrace();
        }
        return packageInfo;
    }

    public void syncTrackerData() {
        // Uploads only when a manager exists and PermissionUtils reports the required permissions
        // as granted; otherwise the page change is ignored.
        if (trackerManager != null && PermissionUtils.hasPermissions(this)) {
            CloudSync.upload(trackerManager.getType(), trackerManager.getToken(this));
        }
    }

}
