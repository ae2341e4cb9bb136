/*
 * Retrofit callback that can be marked canceled and carries a string tag.
 */
package com.tellatro.under30.data;

import retrofit.Callback;

public interface CancelableCallback<T> extends Callback<T> {

    public boolean isCanceled() ;

    public void cancel() ;

    public String getTag();

}
