/*
 * Keeps one process-wide, read-only list of event filter choices, built either by
 * setMainCategories (three fixed text choices) or by setSummitMainCategories (All Events plus one
 * choice per SummitFilter stored in Realm). One of the two must run before getCategories or
 * getFilterByPosition, since allFilters stays null until then. Each call replaces the whole list,
 * and callers' positions index straight into it, so they follow the insertion order of whichever
 * builder ran last.
 */
package com.tellatro.under30.adapter;

import com.tellatro.under30.ForbesApplication;
import com.tellatro.under30.model.SummitFilter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class EventsFilter {

    public static List<EventFilter> allFilters;

    public static EventFilter ALL_EVENTS = null;
    public static EventFilter EVENTS_I_AM_HOSTING = null;
    public static EventFilter EVENTS_I_AM_ATTENDING = null;

    public static EventFilter[] getCategories() {
        return allFilters.toArray(new EventFilter[allFilters.size()]);
    }

    public static EventFilter getFilterByPosition(int position) {
        return allFilters.get(position);
    }

    public static void setMainCategories() {
        allFilters = new ArrayList<>();

        ALL_EVENTS = new EventFilter("All Events");
        EVENTS_I_AM_HOSTING = new EventFilter("Events I am Hosting");
        EVENTS_I_AM_ATTENDING = new EventFilter("Events I am Attending");

        // Insertion order gives positions 0 All Events, 1 Attending and 2 Hosting, which differs
        // from the order of the fields above.
        allFilters.add(ALL_EVENTS);
        allFilters.add(EVENTS_I_AM_ATTENDING);
        allFilters.add(EVENTS_I_AM_HOSTING);

        allFilters = Collections.unmodifiableList(allFilters);
    }

    /**
     * EVENTS_I_AM_HOSTING and EVENTS_I_AM_ATTENDING keep the values a previous setMainCategories
     * call gave them, or stay null if it never ran.
     */
    public static void setSummitMainCategories() {
        allFilters = new ArrayList<>();

        ALL_EVENTS = new EventFilter("All Events");
        allFilters.add(ALL_EVENTS);

        // Each stored SummitFilter becomes one choice after All Events, in the order findAll
        // returns them; with none stored, the list holds only All Events.
        for (SummitFilter summitFilter : ForbesApplication.getRealm()
                .where(SummitFilter.class)
                .findAll()) {
            allFilters.add(new EventFilter(summitFilter));
        }

        allFilters = Collections.unmodifiableList(allFilters);
    }

    public static class EventFilter {

        private String category;
        private SummitFilter summitFilter;

        public EventFilter(String category) {
            this.category = category;
        }

        /**
         * Copies four fields into a SummitFilter made with new, so this object does not keep the
         * one the Realm query returned; the description becomes the category that toString shows.
         */
        public EventFilter(SummitFilter summitFilter) {
            this.summitFilter = new SummitFilter();
            cloneFilterObject(summitFilter);
            this.category = summitFilter.getDescription();
        }

        private void cloneFilterObject(SummitFilter summitFilter) {
            this.summitFilter.setDataType(summitFilter.getDataType());
            this.summitFilter.setValueToFilter(summitFilter.getValueToFilter());
            this.summitFilter.setKey(summitFilter.getKey());
            this.summitFilter.setDescription(summitFilter.getDescription());
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            EventFilter that = (EventFilter) o;

            // Equality rests on category alone: two summit filters with the same description are
            // equal, and a null category matches only the same instance.
            if (category == null || that.category == null) {
                return false;
            }

            return category.equals(that.category);

        }

        @Override
        public int hashCode() {
            return category != null ? category.hashCode() : 0;
        }

        @Override
        public String toString() {
            return category;
        }

        public String getCategory() {
            return category;
        }

        public SummitFilter getSummitFilter() {
            return summitFilter;
        }
    }
}
