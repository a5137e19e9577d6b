package com.zenranor.blehunter;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.lifecycle.ProcessLifecycleOwnerInitializer;

import com.zenranor.blehunter.ble.BLEService;
import com.zenranor.blehunter.rxApi.ApiClient;
import com.zenranor.blehunter.stub.StandInTag;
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
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import timber.log.Timber;

/**
 * The README's start command (not a test: surefire runs it only when named with -Dtest=StartApp).
 * Starts the server stand-in on localhost and points the app at it, starts the application as
 * Android does, then the launcher screen (WelcomeActivity), and follows the screens it opens to the
 * main screen, printing each one's visible text and saving a picture of it under target/screens.
 * The user has allowed the app's permissions; on the first-run guide it taps the way on.
 * -Dscreen=CLASS opens that screen afterwards; -Dport=N puts the server stand-in on port N.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    /**
     * Service intents queued by the screens, without BLEService's, kept so they are started only
     * after the walk.
     */
    private final List<Intent> startedServices = new ArrayList<>();

    @Test
    @SuppressWarnings("unchecked")
    public void start() throws Exception {
        AppServer server = new AppServer();
        server.start(Integer.getInteger("port", 0));
        ApiClient.setBaseUrl(server.baseUrl());
        System.out.println("server stand-in: " + server.baseUrl());
        // Every log message goes to standard output; priority, tag and throwable are dropped.
        Timber.plant(new Timber.Tree() {
            @Override
            protected void log(int priority, String tag, String message, Throwable t) {
                System.out.println("  log: " + message);
            }
        });
        NutTrackerApplication app = (NutTrackerApplication) RuntimeEnvironment.getApplication();
        TestSupport.grantLocationAndBluetooth();
        Robolectric.setupContentProvider(ProcessLifecycleOwnerInitializer.class, app.getPackageName() + ".lifecycle-process");
        // Binding BLEService gets a running BLEService, as on Android; location and Bluetooth are
        // on and a stand-in tag advertises nearby.
        TestSupport.turnOnLocationAndBluetooth();
        new StandInTag(app, "00:00:00:00:01:02", 5).advertise();
        IBinder ble = TestSupport.bindBleService();
        // Message 1 subscribes a client to BLEService; each message it sends back is printed with
        // its what code and bundle.
        Message subscribe = Message.obtain(null, 1);
        subscribe.replyTo = new Messenger(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                System.out.println("  BLEService message " + msg.what + " " + msg.getData());
            }
        });
        new Messenger(ble).send(subscribe);
        System.out.println("application: " + app.getClass().getName() + " started");

        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Set<String> shown = new HashSet<>();
        Intent next = launcher;
        // Set.add is false for a class already shown, so a screen that comes back ends the walk,
        // as does a screen that starts nothing.
        while (next != null && shown.add(next.getComponent().getClassName())) {
            Activity activity = show(next);
            next = shadowOf(app).getNextStartedActivity();
            // show returns null for a class it cannot load, and then no tap is tried.
            View onward = activity == null ? null : activity.findViewById(R.id.btn_enter);
            // The tap is tried only when the screen started nothing by itself, as on a guide
            // screen that waits for its enter button.
            if (next == null && onward != null) {
                System.out.println("  (taps " + ((TextView) onward).getText() + ")");
                onward.performClick();
                next = shadowOf(app).getNextStartedActivity();
            }
        }
        String screen = System.getProperty("screen");
        if (!TextUtils.isEmpty(screen)) {
            // A name starting with a dot is taken relative to the package, e.g. ".Foo" becomes the
            // package name followed by ".Foo"; any other name is used as given.
            show(new Intent().setClassName(app, screen.startsWith(".") ? app.getPackageName() + screen : screen));
        }
        // Takes every service intent queued so far, including those from the extra screen.
        for (Intent service = shadowOf(app).getNextStartedService(); service != null; service = shadowOf(app).getNextStartedService()) {
            // BLEService runs already, bound above; binding it counts as starting it here.
            if (!BLEService.class.getName().equals(service.getComponent().getClassName())) {
                startedServices.add(service);
            }
        }
        for (Intent service : startedServices) {
            System.out.println("service " + service.getComponent().getShortClassName() + " started: " + service.getAction());
            Robolectric.buildService((Class<? extends Service>) Class.forName(service.getComponent().getClassName()), service).create().startCommand(0, 1);
        }
        // Ten seconds of looper time let the work the started services posted run before the
        // server stops.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        server.stop();
    }

    /**
     * Tells whether the screen's class loads, so a screen absent from this build is reported
     * instead of failing the run.
     */
    private static boolean isInBuild(Intent intent) {
        try {
            Class.forName(intent.getComponent().getClassName());
            return true;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }

    @SuppressWarnings("unchecked")
    private static Activity show(Intent intent) throws Exception {
        String name = intent.getComponent().getClassName();
        if (!isInBuild(intent)) {
            System.out.println("screen " + name + ": not in the build yet");
            return null;
        }
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(name);
        // setup() creates, starts, resumes and shows the screen, so its window views exist before
        // they are read.
        Activity activity = Robolectric.buildActivity(type, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        View root = activity.getWindow().getDecorView();
        System.out.println("screen " + type.getSimpleName() + ":");
        printText(root);
        // A window with zero width or height gets no picture, since a bitmap needs a positive
        // size; its text is still printed.
        if (root.getWidth() > 0 && root.getHeight() > 0) {
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            // Named after the simple class name, so a screen shown twice replaces its earlier
            // picture.
            File file = new File("target/screens", type.getSimpleName() + ".png");
            file.getParentFile().mkdirs();
            try (FileOutputStream out = new FileOutputStream(file)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("  picture: " + file.getPath());
        }
        return activity;
    }

    private static void printText(View view) {
        // A view that is not visible is skipped together with its whole subtree, even children
        // marked visible.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && !TextUtils.isEmpty(((TextView) view).getText())) {
            // Each line of multi-line text gets the same two-space indent.
            System.out.println("  " + ((TextView) view).getText().toString().replace("\n", "\n  "));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printText(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
