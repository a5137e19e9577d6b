package app.shared.core.util;

import java.nio.charset.StandardCharsets;

/**
 * Length limits of names the user types.
 */
public final class StringUtils2 {

    private StringUtils2() {
    }

    /** The length of a text in bytes (UTF-8), the measure of the name limits. */
    public static int getByteLength(String text) {
        return text.getBytes(StandardCharsets.UTF_8).length;
    }
}
