/*
 * Plain in-memory result with one flag, which is false when never set.
 */
package com.tellatro.under30.model;

/**
 * The answer to a decision: matched is true once both members have said yes.
 */
public class Match {
    private boolean matched;

    public boolean isMatched() {
        return this.matched;
    }
}
