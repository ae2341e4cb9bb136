/*
 * Wraps a JSON where clause; toString returns that JSON's text and throws if where is null.
 */
package com.tellatro.under30.model;

import com.google.gson.JsonObject;

public class AppDataFilter {
	public JsonObject where;
	
	@Override
	public String toString() {
		return where.toString();
	}

}
