package com.tellatro.under30.fragment;

/**
 * Helps to load more data in a list during the scroll events
 */
public interface OnLoadMoreListener {
  /**
   * Implementations request the next page of items from the server.
   */
  public void onLoadMore();
}
