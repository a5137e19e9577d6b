package tracker.core.app.ble.device.codec;

/**
 * Outcome of authenticating with a tag: 0 accepted, -1 rejected (not paired with this app),
 * 1 the tag has no private service, 2 no answer in time.
 */
public class AuthResult {

    public static final int SUCCESS = 0;
    public static final int REJECTED = -1;
    public static final int UNSUPPORTED = 1;
    public static final int TIMEOUT = 2;

    public final int code;

    public AuthResult(int code) {
        this.code = code;
    }

    /** Decodes the tag's answer frame [opcode, status, ...]: status 0 is accepted. */
    public static AuthResult decode(byte[] frame) {
        return new AuthResult(frame != null && frame.length > 1 && frame[1] == 0 ? SUCCESS : REJECTED);
    }

    public String getMessage() {
        switch (code) {
            case SUCCESS:
                return "Success";
            case REJECTED:
                return "Rejected";
            case UNSUPPORTED:
                return "Unsupported";
            default:
                return "Timeout";
        }
    }

    @Override
    public String toString() {
        return code + ":" + getMessage();
    }
}
