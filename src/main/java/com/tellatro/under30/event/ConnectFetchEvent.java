/*
 * Carries one nullable Boolean fetching flag, readable through the public field or its accessors.
 */
package com.tellatro.under30.event;

public class ConnectFetchEvent {

    public Boolean getFetchingResponse() {
        return fetchingResponse;
    }

    public void setFetchingResponse(Boolean fetchingResponse) {
        this.fetchingResponse = fetchingResponse;
    }

    public Boolean fetchingResponse;
}
