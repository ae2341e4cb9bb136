package com.calroto.sdk.model;

/**
 * Since this extends Message, ModelType.typeOf must check Announcement first.
 */
public interface Announcement extends Message {
}
