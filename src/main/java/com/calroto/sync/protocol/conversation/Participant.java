package com.calroto.sync.protocol.conversation;

/**
 * A participant of a conversation in a cached snapshot.
 */
public class Participant {
}
