package lib.common.app.data;

/**
 * One step of a phone maker's permission help: its picture and text, and the settings screen or
 * app it opens (a Settings action name, else a package with an optional class name).
 */
public class GuideItem {
    public String text;
    public String imageUrl;
    public String action;
    public String packageName;
    public String className;
}
