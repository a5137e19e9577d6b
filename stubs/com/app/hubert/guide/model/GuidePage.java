package com.app.hubert.guide.model;

/**
 * Stand-in for NewbieGuide's GuidePage (the library is not served): one page of a guide overlay,
 * a layout shown over the screen.
 */
public class GuidePage {
    private int layoutRes;

    public static GuidePage newInstance() {
        return new GuidePage();
    }

    public GuidePage setLayoutRes(int layoutRes) {
        this.layoutRes = layoutRes;
        return this;
    }

    public int getLayoutRes() {
        return layoutRes;
    }
}
