/*
 * Keeps a static registry of directory filter choices, one list per FilterType, which the setters
 * fill and the getters read by type and index. setMainCategories builds the top-level list and
 * adds optional entries only when the stored feature flags turn them on; setCategories, setRegions
 * and setBadgeCategories fill the industry, location and badge lists. A CategoryFilter carries a
 * category or a badge name, plus an optional location, state and country lists, or a year, and its
 * toString gives the label shown for it. Each list is stored as an unmodifiable view, and a getter
 * returns null for a type whose setter has not run.
 */
package com.tellatro.under30.adapter;

import com.tellatro.under30.ForbesApplication;
import com.tellatro.under30.model.FeatureFlags;
import com.tellatro.under30.model.Location;
import com.tellatro.under30.model.Region;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DirectoryFilter {
    public static final String UNDER30 = "30 under 30";

    public static class CategoryFilter {

        private String category;
        private String[] states;
        private String[] countries;

        private FilterType type;

        private String badge;

        public CategoryFilter() {
        }

        public void setLocation(Location location) {
            this.location = location;
        }

        public Location getLocation() {
            return location;
        }

        private Location location;

        public int getYear() {
            return year;
        }

        public void setYear(int year) {
            this.year = year;
        }

        private int year;

        public CategoryFilter(String category) {
            this.category = category;
        }

        public CategoryFilter(String category, String[] states, String[] countries) {

            this.category = category;
            this.states = states;
            this.countries = countries;
            this.type = FilterType.LOCATION;
        }

        /**
         * With BADGES the name is stored as the badge and category stays null; any other type
         * stores it as the category.
         */
        public CategoryFilter(String category, FilterType type) {

            if (type == FilterType.BADGES)
                this.badge = category;
            else
                this.category = category;
            this.type = type;
        }

        /**
         * Always a BADGES filter; the year is used in its label.
         */
        public CategoryFilter(String badge, int year) {
            this.badge = badge;
            type = FilterType.BADGES;
            this.year = year;
        }

        public void setCategory(String category) {
            this.category = category;
        }

        public void setBadge(String badge) {
            this.badge = badge;
        }

        public String getCategory() {
            return category;
        }

        public String getBadge() {
            return badge;
        }

        public String[] getStates() {
            return states;
        }

        public String[] getCountries() {
            return countries;
        }

        public FilterType getType() {
            return type;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            CategoryFilter that = (CategoryFilter) o;

            // Equality looks only at category; when either side has a null category, as filters
            // built from a badge name do, only the same instance is equal.
            return category != null && that.category != null ? category.equals(that.category) : false;

        }

        @Override
        public int hashCode() {
            // Matches equals: filters with the same category hash alike, and every null-category
            // filter hashes to 0.
            return category != null ? category.hashCode() : 0;
        }

        @Override
        public String toString() {
            // Label precedence is category with city, category alone, city alone, then badge. E.g.
            // category "Tech" with a Boston location gives "Tech in Boston", and badge "30 Under
            // 30" with year 2016 gives "30 Under 30 - 2016" because the match ignores case.
            String filterLabel = null;

            if (category != null && location != null) {
                filterLabel = category + " in " + location.getCity();
            } else if (category != null && location == null) {
                filterLabel = category;
            } else if (category == null && location != null) {
                filterLabel = location.getCity();
            } else if (badge != null && badge.equalsIgnoreCase("30 under 30")) {
                filterLabel = badge + " - " + year;
            } else filterLabel = badge;

            return filterLabel;
        }
    }

    public enum FilterType {
        INDUSTRY,
        BADGES,
        LOCATION,
        MAIN
    }

    private static final String ALL_MEMBERS_LABEL = "All Members";
    /**
     * Shared by all callers; it has an entry only for types whose setter has run.
     */
    private static Map<FilterType, List<CategoryFilter>> filterMap =
            new HashMap<FilterType, List<CategoryFilter>>();

    public static CategoryFilter ALL_MEMBERS = new CategoryFilter(ALL_MEMBERS_LABEL);
    /**
     * Kept as a field because filterMap stores only an unmodifiable view of it, and the view shows
     * whatever this list holds.
     */
    private static ArrayList<CategoryFilter> mainList = new ArrayList<>();

    public static void setMainCategories() {

        // The order here is the display order: Industry and Badges when flagged, Location,
        // Sponsors when flagged, and All Members last.
        industryFeatureFlag(mainList);
        badgeFeatureFlag();
        mainList.add(new CategoryFilter("Location", FilterType.MAIN));
        sponsorFeatureFlag();
        mainList.add(ALL_MEMBERS);
        filterMap.put(FilterType.MAIN, Collections.unmodifiableList(mainList));
    }

    private static void sponsorFeatureFlag() {
        // Reads the first stored FeatureFlags row; when none is stored, the optional entry is left
        // out.
        FeatureFlags flags = ForbesApplication.getRealm().where(FeatureFlags.class).findFirst();
        if (flags != null && flags.isMemberDirectorySponsorFilterButton()) {
            // Sponsors is typed INDUSTRY, so its name is stored as a category rather than as a
            // MAIN entry.
            mainList.add(new CategoryFilter("Sponsors", FilterType.INDUSTRY));
        }
    }

    private static void industryFeatureFlag(ArrayList<CategoryFilter> list) {
        FeatureFlags flags = ForbesApplication.getRealm().where(FeatureFlags.class).findFirst();
        if (flags != null && flags.isMemberDirectoryCategory()) {
            list.add(new CategoryFilter("Industry", FilterType.MAIN));
        }
    }

    /**
     * Checks the feature flag before allowing filtering by badges.
     */
    private static void badgeFeatureFlag() {
        FeatureFlags flags = ForbesApplication.getRealm().where(FeatureFlags.class).findFirst();
        if (flags != null && flags.isMemberDirectoryBadgesFilterButton()) {
            mainList.add(new CategoryFilter("Badges", FilterType.MAIN));
        }
    }

    public static void setCategories(List<String> names) {

        ArrayList<CategoryFilter> list = new ArrayList<CategoryFilter>();
        for (int i = 0; i < names.size(); i++) {
            // Each name becomes an INDUSTRY filter in the given order, so getCategoryByIndex(i)
            // matches names.get(i).
            list.add(new CategoryFilter(names.get(i), FilterType.INDUSTRY));
        }

        filterMap.put(FilterType.INDUSTRY, Collections.unmodifiableList(list));
    }

    public static void setRegions(List<Region> regions) {

        ArrayList<CategoryFilter> list = new ArrayList<CategoryFilter>();
        for (int i = 0; i < regions.size(); i++) {
            // Each region's name becomes the category, and its states and countries become the
            // filter's lists.
            list.add(new CategoryFilter(regions.get(i).getName(), regions.get(i).getStates(), regions.get(i).getCountries()));
        }
        filterMap.put(FilterType.LOCATION, Collections.unmodifiableList(list));
    }

    public static void setBadgeCategories() {
        ArrayList<CategoryFilter> list = new ArrayList<CategoryFilter>();

        // Six yearly 30 Under 30 badge filters, newest first, labelled e.g. "30 Under 30 - 2017".
        list.add(new CategoryFilter("30 Under 30", 2017));
        list.add(new CategoryFilter("30 Under 30", 2016));
        list.add(new CategoryFilter("30 Under 30", 2015));
        list.add(new CategoryFilter("30 Under 30", 2014));
        list.add(new CategoryFilter("30 Under 30", 2013));
        list.add(new CategoryFilter("30 Under 30", 2012));

        list.add(new CategoryFilter("Summiteer", FilterType.BADGES));

        // Speakers is typed INDUSTRY, so it is stored and labelled as a category, unlike the badge
        // entries around it.
        list.add(new CategoryFilter("Speakers", FilterType.INDUSTRY));
        list.add(new CategoryFilter("U30 Scribe", FilterType.BADGES));
        list.add(new CategoryFilter("Early Adopter", FilterType.BADGES));

        filterMap.put(FilterType.BADGES, Collections.unmodifiableList(list));
    }

    public static List<CategoryFilter> getCategoriesByType(FilterType filterType) {
        return filterMap.get(filterType);
    }

    public static CategoryFilter getCategoryByIndex(int index) {
        // Reads the INDUSTRY list, so setCategories must have run first; an index outside the list
        // throws.
        return filterMap.get(FilterType.INDUSTRY).get(index);
    }

    public static CategoryFilter getCategoryByIndexAndType(int index, FilterType type) {
        // The list for this type must have been set first; an index outside it throws.
        return filterMap.get(type).get(index);
    }

}
