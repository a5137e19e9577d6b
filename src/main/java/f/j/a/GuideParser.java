package f.j.a;

import com.google.gson.Gson;

/**
 * The app's JSON helper: one shared Gson.
 */
public class GuideParser {
    private static final Gson GSON = new Gson();

    public static Gson getGson() {
        return GSON;
    }

    /**
     * Parses json into a T; null or empty json gives null, malformed json throws.
     */
    public static <T> T fromJson(String json, Class<T> cls) {
        return GSON.fromJson(json, cls);
    }
}
