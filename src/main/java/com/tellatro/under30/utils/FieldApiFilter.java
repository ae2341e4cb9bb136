/*
 * Two int flags, one for _interests and one for _workExperiences, each with a get and set pair.
 * Both start at 0, so a new filter leaves both lists out until a setter changes them.
 */
package com.tellatro.under30.utils;

/**
 * The "fields" part of a directory filter: 0 leaves the member's work experiences or interests out
 * of the answer. FilterSerializer writes it.
 */
public class FieldApiFilter {
    private int _interests;
    private int _workExperiences;

    public int get_interests() {
        return this._interests;
    }

    public int get_workExperiences() {
        return this._workExperiences;
    }

    public void set_interests(int interests) {
        this._interests = interests;
    }

    public void set_workExperiences(int workExperiences) {
        this._workExperiences = workExperiences;
    }
}
