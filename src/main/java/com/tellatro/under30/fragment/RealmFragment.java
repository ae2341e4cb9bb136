/*
 * Base for fragments that list Realm objects of type T. It shares one API client, one Realm
 * instance and the event bus. getCallback builds a cancelable Retrofit callback keyed to the
 * subclass's class: on success it upserts the results in a transaction and notifies the adapter,
 * then calls onComplete(items), and on failure it calls onComplete(error). Subclasses supply the
 * adapter, the query and both completion handlers.
 */
package com.tellatro.under30.fragment;

import com.squareup.otto.Bus;
import com.tellatro.under30.ForbesApplication;
import com.tellatro.under30.adapter.ListAdapter;
import com.tellatro.under30.data.ApiClient;
import com.tellatro.under30.data.CancelableCallback;
import com.tellatro.under30.data.CancelableRequestFactory;

import io.realm.Realm;
import io.realm.RealmObject;
import io.realm.RealmResults;

import java.util.ArrayList;
import java.util.List;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public abstract class RealmFragment<T extends RealmObject> extends BaseFragment {

  /**
   * Static, so the client and Realm are taken from the application once, when the class is first
   * loaded.
   */
  protected static ApiClient client = ForbesApplication.getClient();
  protected static Realm realm = ForbesApplication.getRealm();
  /**
   * Each callback built by getCallback is appended here.
   */
  protected ArrayList<CancelableCallback> callbacks = new ArrayList<>();
  protected Bus bus = ForbesApplication.getBus();

  protected void cancelAllCallbacks() {
    // Cancels by the subclass's class, the same key getCallback registers its callbacks under.
    CancelableRequestFactory.cancelAllCallbacks(getClass());
  }

  protected abstract ListAdapter<T> getAdapter();

  protected <Type extends Iterable> Callback<Type> getCallback() {
    CancelableCallback<Type> cancelableCallback = CancelableRequestFactory.callback(new Callback<Type>() {
      @Override public void failure(RetrofitError error) {
        onComplete(error);
      }

      @Override public void success(Type list, Response response) {
        // With no adapter, the results are neither saved nor shown, but onComplete still runs.
        if (getAdapter() != null) {
          realm.beginTransaction();
          realm.copyToRealmOrUpdate(list);
          realm.commitTransaction();
          getAdapter().notifyDataSetChanged();
        }
        onComplete(list);
      }
    }, getClass());
    callbacks.add(cancelableCallback);
    return cancelableCallback;
  }

  protected <T extends Iterable> Callback<T> getItem() {
    return getCallback();
  }

  protected <P extends List<T>> Callback<P> getList() {
    return getCallback();
  }

  protected abstract RealmResults<T> getQuery();

  public abstract void onComplete(Iterable<T> items);

  public abstract void onComplete(RetrofitError error);
}
