/*
 * Static lookups for the guide pages: the activity name to use and the ordered page layouts.
 * Nothing is cached, so each call builds its result afresh.
 */
package com.wellelio.nutapp;

import java.util.ArrayList;
import java.util.List;

/**
 * 针对不同 UI构建版本的功能 Utils 对象
 */
public class UIBuildFlavorUtils {

    /**
     * 获得最新 GuidePage 使用的版本名称
     */
    public static String getGuidePageVersion() {
        return "GuidePageActivity7";
    }

    /**
     * 获得旧 GuidePage 使用的版本名称
     */
    public static String getGuidePageOldVersion() {
        // Returns the same name as getGuidePageVersion.
        return "GuidePageActivity7";
    }

    /**
     * 获得引导页使用的所有布局的资源ID，按展示顺序获得集合
     */
    public static List<Integer> getGuidePageViewResId() {
        // Each call returns a new list, and its order is the order in which the pages are shown.
        List<Integer> test = new ArrayList<>();
        test.add(R.layout.guide_content01);
        test.add(R.layout.guide_content02);
        test.add(R.layout.guide_content03);
        test.add(R.layout.guide_content04);
        return test;
    }
}
