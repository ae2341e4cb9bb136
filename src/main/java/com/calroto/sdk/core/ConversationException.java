/*
 * Unchecked error carrying an ErrorCode and the Conversation it concerns; toString appends that
 * conversation, or a placeholder when it is null, to the LayerException text.
 */
package com.calroto.sdk.core;

import com.calroto.sdk.model.Conversation;

public class ConversationException extends LayerException {

    private Conversation conversation;

    public ConversationException(ErrorCode code, Conversation conversation, String message) {
        super(code, message);
        this.conversation = conversation;
    }

    @Override
    public String toString() {
        return (conversation != null)
               ? super.toString() + " : " + conversation.toString()
               : super.toString() + " : <null Conversation>";
    }
}
