/*
 * Query with an include array and a where clause; toString serializes the whole object to JSON
 * through the application client's Gson.
 */
package com.tellatro.under30.model;

import com.tellatro.under30.ForbesApplication;

public class LBQuery<T> {
    public Include<T>[] include;
    public Where where;
	
	@Override
	public String toString() {
		return ForbesApplication.getClient().getGson().toJson(this);
	}
}
