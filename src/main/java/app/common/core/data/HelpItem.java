package app.common.core.data;

/**
 * An article of the help center's index: its title and the address of its markdown text.
 */
public class HelpItem {
    public String title;
    public String url;
}
