/*
 * Marks a return to the feed with an optional post id; a null or empty id counts as none.
 */
package com.tellatro.under30.event;

public class ReturnFeedEvent {
    private String postId;

    public ReturnFeedEvent(){

    }
    public ReturnFeedEvent(String postId) {
        this.postId = postId;
    }


    public boolean hasPostId(){
        return postId != null && !postId.isEmpty();
    }
}
