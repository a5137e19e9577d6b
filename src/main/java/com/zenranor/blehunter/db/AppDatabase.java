/*
 * Provides one shared Room database stored in the file "nut-db", with a DAO for each record kind
 * and a ready flag that observers can watch. getInstance builds it lazily behind a double-checked
 * lock, then posts ready at once if the file is already on disk; otherwise the creation callback
 * posts ready through the configured executor. Tables are dropped and rebuilt on an unmigrated
 * version change, and queries may run on the main thread.
 */
package com.zenranor.blehunter.db;

import android.content.Context;

import androidx.lifecycle.LiveData;

import androidx.lifecycle.MutableLiveData;
import androidx.room.Room;
import androidx.room.RoomDatabase;

import common.tracker.app.AppConfig;
import app.common.base.data.dao.BatteryDao;
import app.common.base.data.dao.DeviceDao;
import com.zenranor.blehunter.db.LocationDao;
import app.tracker.data.db.dao.NutDao;
import app.tracker.data.db.dao.SilentSceneDao;

public abstract class AppDatabase extends RoomDatabase {
    /**
     * Assigned only inside getInstance's synchronized block.
     */
    public static AppDatabase instance;

    /**
     * Has no value until TRUE is posted, so observers see nothing before the database is known to
     * exist.
     */
    public final MutableLiveData<Boolean> ready = new MutableLiveData<>();

    public static AppDatabase buildDatabase(final Context context, final AppConfig appConfig) {
        return Room.databaseBuilder(context, AppDatabase.class, "nut-db")
                .addCallback(new RoomDatabase.Callback() {
                    @Override
                    public void onCreate(androidx.sqlite.db.SupportSQLiteDatabase db) {
                        super.onCreate(db);
                        // Looks the database up through getInstance instead of capturing it,
                        // because this callback is created before build() returns.
                        appConfig.getExecutor().execute(() -> markReady(AppDatabase.getInstance(context, appConfig)));
                    }
                })
                .fallbackToDestructiveMigration()
                .allowMainThreadQueries()
                .build();
    }

    public static AppDatabase getInstance(final Context context, AppConfig appConfig) {
        if (null == instance) {
            synchronized (AppDatabase.class) {
                if (null == instance) {
                    // The application context is used so that the singleton does not keep a
                    // short-lived context alive.
                    instance = buildDatabase(context.getApplicationContext(), appConfig);
                    // onCreate does not fire for a file left by an earlier run, so that case is
                    // marked ready here.
                    instance.checkDatabaseExists(context.getApplicationContext());
                }
            }
        }
        return instance;
    }

    public abstract DeviceDao getDeviceDao();

    public abstract LocationDao getLocationDao();

    public abstract BatteryDao getBatteryDao();

    public abstract NutDao nutDao();
    public abstract SilentSceneDao getSilentSceneDao();


    public static void markReady(AppDatabase db) {
        db.postReady();
    }

    public LiveData<Boolean> getReady() {
        return ready;
    }

    public final void postReady() {
        // postValue may be called from any thread, such as the executor, and observers receive the
        // value on the main thread.
        ready.postValue(Boolean.TRUE);
    }

    public final void checkDatabaseExists(Context context) {
        if (context.getDatabasePath("nut-db").exists()) {
            postReady();
        }
    }

}
