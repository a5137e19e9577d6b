package com.zenranor.blehunter.qrcode;

import static com.zenranor.blehunter.TestSupport.register;
import static com.zenranor.blehunter.TestSupport.signOutAndCloseDatabase;
import static com.zenranor.blehunter.TestSupport.startServer;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;

import com.google.gson.JsonParser;
import com.google.zxing.BarcodeFormat;
import com.zenranor.blehunter.NutTrackerApplication;
import com.zenranor.blehunter.TestSupport;
import com.zenranor.blehunter.entity.Locator;
import com.zenranor.blehunter.entity.User;
import com.zenranor.blehunter.provider.LocatorDao;
import com.zenranor.blehunter.qrcode.encode.QRCodeEncoder;
import com.zenranor.blehunter.rxApi.ApiClient;
import com.zenranor.blehunter.standin.AppServer;
import com.zenranor.blehunter.stub.StandInCamera;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;
import java.util.function.BooleanSupplier;

import app.shared.core.account.UserManager;

/**
 * Adding a GPS tracker by its QR code: the stand-in camera sees a picture of the code, and the
 * scanner decodes it (native graphics, so pictures have pixels).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CaptureTest {
    /**
     * The serial number of the tracker put on the server; the scanned code carries it as
     * "tracker/" followed by this value.
     */
    private static final String SN = "860000000000077";
    private final NutTrackerApplication app = (NutTrackerApplication) RuntimeEnvironment.getApplication();
    private final AppServer server = new AppServer();
    private User alice;

    @Before
    public void setUp() throws Exception {
        startServer(server);
        server.putTracker(JsonParser.parseString("{\"sn\":\"" + SN + "\",\"name\":\"Bike\"}").getAsJsonObject());
        alice = register("alice@mail.example");
        UserManager.getInstance().saveUser(alice);
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.ACCESS_FINE_LOCATION);
        // the tracker's code as its QR code screen shows it, photographed
        Bitmap code = new QRCodeEncoder(app, new Intent().putExtra("ENCODE_FORMAT", BarcodeFormat.QR_CODE.toString())
                .putExtra("ENCODE_DATA", "tracker/" + SN), 300, false).encodeAsBitmap();
        File picture = new File(app.getCacheDir(), "frame.png");
        try (FileOutputStream out = new FileOutputStream(picture)) {
            // PNG is lossless, so the quality argument has no effect and the picture keeps the
            // code's pixels exactly.
            code.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.setProperty(StandInCamera.FRAME_PROPERTY, picture.getPath());
    }

    @After
    public void tearDown() {
        // Cleared so that a later test's camera does not pick up this frame.
        System.clearProperty(StandInCamera.FRAME_PROPERTY);
        server.stop();
        signOutAndCloseDatabase();
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        TestSupport.waitFor(condition, 300, 200);
    }

    private CaptureActivity scan() {
        // setup takes the activity through create, start and resume before the test begins waiting
        // on it.
        return Robolectric.buildActivity(CaptureActivity.class, new Intent(app, CaptureActivity.class)).setup().get();
    }

    @Test
    public void trackerCodeSeenByTheCameraAddsTheTracker() throws Exception {
        CaptureActivity capture = scan();
        // The scan and the bind request finish asynchronously, so the test polls until the
        // activity is finishing.
        waitFor(capture::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(capture).getResultCode());
        assertEquals("Tracker added", ShadowToast.getTextOfLatestToast());
        List<Locator> kept = LocatorDao.getInstance().getAll();
        assertEquals(1, kept.size());
        String onServer = ApiClient.locatorService().getLocators().blockingFirst();
        // The server's list must contain the uuid of the locator stored locally, which ties the
        // local row to the server's binding.
        assertTrue(onServer, onServer.contains("\"uuid\":\"" + kept.get(0).uuid + "\""));
        assertTrue(onServer.contains(SN));
    }

    @Test
    public void codeOfATrackerBoundByAnotherAccountShowsTheServersError() throws Exception {
        // Bob binds the tracker by serial number first, while he is the saved user; alice is
        // restored before the scan.
        UserManager.getInstance().saveUser(register("bob@mail.example"));
        ApiClient.locatorService().bindFromSN(ApiClient.params("sn", SN)).execute();
        UserManager.getInstance().saveUser(alice);

        CaptureActivity capture = scan();
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        // The toast shows the server's error text as the server sent it, and the activity does not
        // finish.
        assertEquals("the tracker is bound", ShadowToast.getTextOfLatestToast());
        assertFalse(capture.isFinishing());
        // Nothing is stored locally when the bind fails.
        assertTrue(LocatorDao.getInstance().getAll().isEmpty());
    }
}
