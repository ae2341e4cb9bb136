package com.calroto.sdk.query;

/**
 * Adapter over the results of a query.
 */
public abstract class QueryAdapter<Tquery extends Queryable> {
    /**
     * Returns the number of items.
     *
     * @return number of items or null if count is either not available or still loading
     */
    public abstract Integer getCount();

    /**
     * Triggers the query to reload.
     */
    public abstract void refresh();

    /**
     * Returns the item for the given position.
     *
     * @return The item or null if the item is still loading.
     */
    public abstract Tquery getItem(int position);


    /**
     * Positions refer to the same indexes as getItem. Range callbacks cover positionStart up to
     * positionStart + itemCount - 1, so start 3 with count 2 means positions 3 and 4. For
     * onQueryItemMoved, fromPosition is the index before the move and toPosition the index after
     * it. After onQueryDataSetChanged, getCount may return null while loading, so listeners should
     * re-read counts rather than keep earlier positions.
     */
    public interface QueryListener {
        /**
         * Method invoked when the data set of the `QueryAdapter` has changed.
         *
         * @param queryAdapter QueryAdapter
         */
        void onQueryDataSetChanged(QueryAdapter queryAdapter);

        /**
         * Method invoked when a single item has changed.
         *
         * @param queryAdapter QueryAdapter
         * @param position Position
         */
        void onQueryItemChanged(QueryAdapter queryAdapter, int position);

        /**
         * Method invoked when a range of items in the data set have changed.
         *
         * @param queryAdapter QueryAdapter
         * @param positionStart Start of the range
         * @param itemCount  Count of items
         */
        void onQueryItemRangeChanged(QueryAdapter queryAdapter, int positionStart, int itemCount);

        /**
         * Method invoked when an item has been inserted.
         *
         * @param queryAdapter QueryAdapter
         * @param position Position
         */
        void onQueryItemInserted(QueryAdapter queryAdapter, int position);

        /**
         * Method invoked when a range of items in the data set have been inserted.
         *
         * @param queryAdapter QueryAdapter
         * @param positionStart Start of the range
         * @param itemCount Count of items
         */
        void onQueryItemRangeInserted(QueryAdapter queryAdapter, int positionStart, int itemCount);

        /**
         * Method invoked when an item has been removed.
         *
         * @param queryAdapter QueryAdapter
         * @param position Position
         */
        void onQueryItemRemoved(QueryAdapter queryAdapter, int position);

        /**
         * Method invoked when a range of items in the data set have been removed.
         *
         * @param queryAdapter QueryAdapter
         * @param positionStart Start of the range
         * @param itemCount  Count of removed items
         */
        void onQueryItemRangeRemoved(QueryAdapter queryAdapter, int positionStart, int itemCount);

        /**
         * Method invoked when an item has been moved
         *
         * @param queryAdapter QueryAdapter
         * @param fromPosition Old position
         * @param toPosition New position
         */
        void onQueryItemMoved(QueryAdapter queryAdapter, int fromPosition, int toPosition);
    }
}
