package common.tracker.app.sync;

/**
 * Registers this installation's push token with the server for the signed-in user.
 */
public class CloudSync {

    public static void upload(String type, String token) {
    }
}
