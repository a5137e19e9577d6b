package core.shared.app.model;

/**
 * The languages the app can be shown in. FOLLOW_SYSTEM (empty language and country) uses the
 * device's.
 */
public enum AppLanguage {
    FOLLOW_SYSTEM("", "", "Follow system"),
    ENGLISH("en", "", "English"),
    CHINESE_SIMPLIFIED("zh", "CN", "简体中文");

    private final String language;
    private final String country;
    private final String displayName;

    AppLanguage(String language, String country, String displayName) {
        this.language = language;
        this.country = country;
        this.displayName = displayName;
    }

    public String getLanguage() {
        return language;
    }

    public String getCountry() {
        return country;
    }

    /** The language's name in itself, as the settings list it. */
    public String getDisplayName() {
        return displayName;
    }
}
