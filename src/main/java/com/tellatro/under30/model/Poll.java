/*
 * Realm-persisted poll: a question and its answer options as a list of Response, each holding its
 * own count.
 */
package com.tellatro.under30.model;

import io.realm.RealmList;
import io.realm.RealmObject;

public class Poll extends RealmObject {
    private String question;
    private RealmList<Response> _responses;

    public String getQuestion() {
        return this.question;
    }

    public RealmList<Response> get_responses() {
        return this._responses;
    }
}
