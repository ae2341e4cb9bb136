// Stand-in for cloudinary-android's admin API strategy (com.cloudinary.android). Cloudinary's core
// needs one to be found; the app uses only uploads, so admin API calls are refused.
package com.cloudinary.android;

import com.cloudinary.Api.HttpMethod;
import com.cloudinary.api.ApiResponse;
import com.cloudinary.strategies.AbstractApiStrategy;

import java.util.Map;

public class ApiStrategy extends AbstractApiStrategy {

    @Override
    public ApiResponse callApi(HttpMethod method, Iterable<String> uri, Map<String, ? extends Object> params,
                               Map options) {
        throw new UnsupportedOperationException("The Cloudinary admin API is not available here");
    }

    @Override
    public ApiResponse callAccountApi(HttpMethod method, Iterable<String> uri,
                                      Map<String, ? extends Object> params, Map options) {
        throw new UnsupportedOperationException("The Cloudinary admin API is not available here");
    }
}
