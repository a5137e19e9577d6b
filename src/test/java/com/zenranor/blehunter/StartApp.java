package com.zenranor.blehunter;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.lifecycle.ProcessLifecycleOwnerInitializer;

import com.zenranor.blehunter.rxApi.ApiClient;
import com.zenranor.blehunter.standin.AppServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.HashSet;
import java.util.Set;

import timber.log.Timber;

/**
 * The README's start command (not a test: surefire runs it only when named with -Dtest=StartApp).
 * Starts the server stand-in on localhost and points the app at it, starts the application as
 * Android does, then the launcher screen, and follows the screens it opens by itself, printing each
 * one's visible text and saving a picture of it under target/screens. -Dscreen=CLASS opens that
 * screen afterwards; -Dport=N puts the server stand-in on port N.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        AppServer server = new AppServer();
        server.start(Integer.getInteger("port", 0));
        ApiClient.setBaseUrl(server.baseUrl());
        System.out.println("server stand-in: " + server.baseUrl());
        Timber.plant(new Timber.Tree() {
            @Override
            protected void log(int priority, String tag, String message, Throwable t) {
                System.out.println("  log: " + message);
            }
        });
        NutTrackerApplication app = (NutTrackerApplication) RuntimeEnvironment.getApplication();
        Robolectric.setupContentProvider(ProcessLifecycleOwnerInitializer.class, app.getPackageName() + ".lifecycle-process");
        System.out.println("application: " + app.getClass().getName() + " started");

        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Set<String> shown = new HashSet<>();
        Intent next = launcher;
        while (next != null && shown.add(next.getComponent().getClassName())) {
            show(next);
            next = shadowOf(app).getNextStartedActivity();
        }
        String screen = System.getProperty("screen");
        if (!TextUtils.isEmpty(screen)) {
            show(new Intent().setClassName(app, screen.startsWith(".") ? app.getPackageName() + screen : screen));
        }
        for (Intent service = shadowOf(app).getNextStartedService(); service != null; service = shadowOf(app).getNextStartedService()) {
            System.out.println("service started: " + service.getComponent().getShortClassName() + " " + service.getAction());
        }
        server.stop();
    }

    @SuppressWarnings("unchecked")
    private static void show(Intent intent) throws Exception {
        String name = intent.getComponent().getClassName();
        Class<? extends Activity> type;
        try {
            type = (Class<? extends Activity>) Class.forName(name);
        } catch (ClassNotFoundException e) {
            System.out.println("screen " + name + ": not in the build yet");
            return;
        }
        Activity activity = Robolectric.buildActivity(type, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        View root = activity.getWindow().getDecorView();
        System.out.println("screen " + type.getSimpleName() + ":");
        printText(root);
        if (root.getWidth() > 0 && root.getHeight() > 0) {
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            File file = new File("target/screens", type.getSimpleName() + ".png");
            file.getParentFile().mkdirs();
            try (FileOutputStream out = new FileOutputStream(file)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("  picture: " + file.getPath());
        }
    }

    private static void printText(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && !TextUtils.isEmpty(((TextView) view).getText())) {
            System.out.println("  " + ((TextView) view).getText().toString().replace("\n", "\n  "));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printText(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
