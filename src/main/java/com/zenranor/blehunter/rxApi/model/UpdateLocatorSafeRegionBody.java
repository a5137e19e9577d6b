/*
 * Body holding the safe region strings to set on one locator.
 */
package com.zenranor.blehunter.rxApi.model;

import java.util.List;

public class UpdateLocatorSafeRegionBody {
    public final List<String> safe_regions;

    public UpdateLocatorSafeRegionBody(List<String> safeRegions) {
        this.safe_regions = safeRegions;
    }
}
