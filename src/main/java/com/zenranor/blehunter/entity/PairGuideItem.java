package com.zenranor.blehunter.entity;

/**
 * A row of the pairing guide: the product's icon and name, and the title, text and picture of its
 * pairing page.
 */
public class PairGuideItem {
    public int iconResId;
    public String name;
    public String title;
    public String subtitle;
    public int imageResId;
}
