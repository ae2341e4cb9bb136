/*
 * Requests a feed refresh, either bare or tied to one post id.
 */
package com.tellatro.under30.event;

public class RefreshFeedEvent {

    private String postId;

    public RefreshFeedEvent(){

    }
    public RefreshFeedEvent(String postId) {
        this.postId = postId;
    }

    public String getPostId() {
        return postId;
    }

    /**
     * A null id and an empty id both count as absent.
     */
    public boolean hasPostId(){
        return postId != null && !postId.isEmpty();
    }

}
