package com.calroto.sdk.query;

import com.calroto.sdk.query.Queryable.Property;

/**
 * Sort descriptors are used to indicate how query results should be sorted.  Each sort descriptor
 * defines a property and an order.  The sort order property values of `ASCENDING` or `DESCENDING`
 * indicate the order direction.
 */
public class SortDescriptor {

    /**
     * Ordering of {@link SortDescriptor}.
     */
    public enum SortOrder {
        /**
         * This is the direction for one property. Ties are resolved by the next descriptor in the
         * query's list.
         */
        ASCENDING,
        DESCENDING
    }

    /**
     * Both fields stay null unless set, so getters and toString may report null.
     */
    private Property property;
    private SortOrder order;

    /**
     * Returns this SortDescriptor's Property.
     *
     * @return This SortDescriptor's Property.
     */
    public Property getProperty() {
        return property;
    }

    /**
     * Returns this SortDescriptor's order.
     *
     * @return This SortDescriptor's order.
     */
    public SortOrder getOrder() {
        return order;
    }

    /**
     * The property prints through its own toString, so an enum field shows its constant name.
     */
    @Override
    public String toString() {
        return "SortDescriptor{" +
                "Property=" + property +
                ", Order=" + order +
                '}';
    }
}
