/*
 * Carries the parts of a local query (a predicate, a limit, an offset, ordered sort descriptors
 * and the target class) and returns each through a getter, with no copying or defaults. toString
 * prints every part, so a query can be logged whole.
 */
package com.calroto.sdk.query;

import android.text.TextUtils;

import java.util.List;

/**
 * Queries filter, sort, and paginate through locally-cached data.
 * <p/>
 * Predicates restrict the data available in the result set.  SortDescriptors define the order
 * of the results; multiple descriptors may be passed into a query in order to resolve ties.
 */
public class Query<Tquery extends Queryable> {
    /**
     * The three result shapes are full objects, identifiers only, or a single count.
     */
    public enum QueryResultType {
        /**
         * The constants end with a trailing comma, which Java allows before the closing brace.
         */
        OBJECTS,        // Return objects
        IDENTIFIERS,    // Return identifiers
        COUNT,          // Return count
    }

    private Predicate predicate;
    /**
     * Limit and offset are boxed Longs, so null means none was set.
     */
    private Long limit;
    private Long offset;
    /**
     * List order matters: later descriptors only break ties left by earlier ones.
     */
    private List<SortDescriptor> sortDescriptors;
    /**
     * The class the query targets; Tquery is bound to Queryable, so only queryable types can be
     * named.
     */
    private Class<Tquery> queryClass;

    /**
     * Returns the Predicate (if any) for this Query.
     *
     * @return The Predicate (if any) for this Query.
     */
    public Predicate getPredicate() {
        return predicate;
    }

    /**
     * Returns the pagination limit (if any) for this Query.
     *
     * @return The pagination limit (if any) for this Query.
     */
    public Long getLimit() {
        return limit;
    }

    /**
     * Returns the pagination offset (if any) for this Query.
     *
     * @return The pagination offset (if any) for this Query.
     */
    public Long getOffset() {
        return offset;
    }

    /**
     * Returns the List of SortDescriptors (if any) for this Query.
     *
     * @return The List of SortDescriptors (if any) for this Query.
     */
    public List<SortDescriptor> getSortDescriptors() {
        // Returns the stored list itself, or null when no order was given.
        return sortDescriptors;
    }

    /**
     * Returns the Class to which this Query applies.
     *
     * @return The Class to which this Query applies.
     */
    public Class<Tquery> getQueryClass() {
        return queryClass;
    }

    @Override
    public String toString() {
        // With limit 10, no offset and descriptors A and B, the output contains "Limit=10,
        // Offset=null, SortDescriptors=[A, B]"; a null list prints "SortDescriptors=null" and an
        // empty one prints "[]".
        return "Query{" +
                "Predicate=" + predicate +
                ", Limit=" + limit +
                ", Offset=" + offset +
                ", SortDescriptors=" + (sortDescriptors == null ? null : '[' + TextUtils.join(", ", sortDescriptors) + ']') +
                ", Class=" + queryClass +
                '}';
    }
}
