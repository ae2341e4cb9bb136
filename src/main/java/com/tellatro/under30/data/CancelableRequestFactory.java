/*
 * Wraps Retrofit callbacks so pending requests can be canceled per request class. callback()
 * creates a wrapper with a random UUID tag and files it in a static map under the given class. The
 * wrapper forwards success or failure to the wrapped callback only if it was not canceled, and in
 * both cases it removes itself from the list when it completes. cancelAllCallbacks marks each
 * listed wrapper canceled and drops the ones an earlier pass had already marked.
 */
package com.tellatro.under30.data;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.UUID;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class CancelableRequestFactory {

    //adding the callbacks to a list
    private static HashMap<Class, ArrayList<CancelableCallback>> callbacks = new HashMap<>();
    public static <T> CancelableCallback<T> callback(final Callback callback, final Class requestClass) {
        final UUID tag = UUID.randomUUID();
        CancelableCallback<T> cancelableCallback = new CancelableCallback<T>() {
            private boolean canceled;
            public Date dateCreated = new Date();

            public void cancel() {
                canceled = true;
            }

            public String getTag() {
                return tag.toString();
            }

            @Override
            public void success(T result, Response response) {
                // The list is created in callback() before the wrapper is returned, so it exists
                // here; removal happens even for a canceled wrapper.
                callbacks.get(requestClass).remove(this);
                if (!isCanceled()) {
                    callback.success(result,response);
                }
            }

            @Override
            public void failure(RetrofitError error) {
                callbacks.get(requestClass).remove(this);
                if (!isCanceled()) {
                    callback.failure(error);
                }
            }

            public boolean isCanceled() {
                return canceled;
            }

            public String toString () {
                return "CancelableCallback{id=" + getTag() +
                "canceled=" + this.canceled +
                        "date=" + this.dateCreated +
                        "}";
            }
        };
        //put cancelableCallback in array or create a new array and add cancelableCallback in there

        ArrayList<CancelableCallback> callbackList = callbacks.get(requestClass);
        if(callbackList == null) {
            callbackList = new ArrayList<>();
            callbacks.put(requestClass ,callbackList);
        }
        // The wrapper stays listed until it completes or a later cancelAllCallbacks pass removes it.
        callbackList.add(cancelableCallback);

        return cancelableCallback;
    }

    /**
     * Returns false only when no callback was ever created for this class, and true otherwise,
     * even if the list is empty. Example: wrappers A and B are pending; a first call marks both
     * canceled, A then fails and is removed without forwarding, and a second call removes B.
     */
    public static boolean cancelAllCallbacks(Class requestClass) {
        if (callbacks.get(requestClass) == null) {
            return false;
        } else {
            Iterator<CancelableCallback> iterator = Collections.synchronizedList(callbacks.get(requestClass)).iterator();
            while (iterator.hasNext()) {
                CancelableCallback c = iterator.next();
                if (c.isCanceled()) {
                    iterator.remove();
                } else {
                    c.cancel();
                }
            }
            return true;
        }
    }
}
