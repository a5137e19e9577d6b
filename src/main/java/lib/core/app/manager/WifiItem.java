package lib.core.app.manager;

/**
 * One Wi-Fi network of a list, and whether the user picked it.
 */
public class WifiItem {
    private final String ssid;
    private boolean selected;

    public WifiItem(String ssid, boolean selected) {
        this.ssid = ssid;
        this.selected = selected;
    }

    public String getSsid() {
        return ssid;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }
}
