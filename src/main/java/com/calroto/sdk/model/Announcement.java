package com.calroto.sdk.model;

/**
 * Since this extends Message2, ModelType.typeOf must check Announcement first.
 */
public interface Announcement extends Message2 {
}
