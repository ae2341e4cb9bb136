package com.tellatro.under30.model;

import io.realm.RealmObject;

/**
 * The object a notification is about. No field of it is read.
 */
public class NotificationObject extends RealmObject {
}
