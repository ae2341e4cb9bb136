/*
 * Lets each test's Application run the app's Picasso setup, ignoring the IllegalStateException
 * raised when an earlier test already installed the shared instance.
 */
package com.tellatro.under30;

/**
 * The app's Application for tests: Robolectric makes one per test in the same process, and
 * Picasso's process-wide instance can be set only once.
 */
public class TestForbesApplication extends ForbesApplication {
    @Override
    public void initPicasso() {
        try {
            super.initPicasso();
        } catch (IllegalStateException alreadySet) {
            // set by an earlier test's application
        }
    }
}
