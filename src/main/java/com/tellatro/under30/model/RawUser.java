/*
 * Minimal holder for a single skipOnboarding flag, which stays false until it is set.
 */
package com.tellatro.under30.model;

public class RawUser {
    private boolean skipOnboarding;

    public boolean isSkipOnboarding() {
        return this.skipOnboarding;
    }

    public void setSkipOnboarding(boolean skipOnboarding) {
        this.skipOnboarding = skipOnboarding;
    }
}
