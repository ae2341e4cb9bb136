/*
 * Plain holder for a list of Region, returned as is and possibly null.
 */
package com.tellatro.under30.model;

import java.util.List;

public class RegionData {
    private List<Region> regions;

    public List<Region> getRegions() {
        return this.regions;
    }
}
