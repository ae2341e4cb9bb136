/*
 * Checks that the directory fragment's query filter, as JSON text, leaves work experiences and
 * interests out of the returned fields and orders results by full name.
 */
package com.tellatro.under30.fragment;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DirectoryFilterQueryTest {

    @Test
    public void directoryQueryLeavesOutWorkExperiencesAndInterests() {
        String filter = new DirectoryFragment().getDirectoryFilterFromQuery().toString();

        assertTrue(filter, filter.contains("\"fields\":{\"_workExperiences\":0,\"_interests\":0}"));
        assertTrue(filter, filter.contains("\"order\":\"fullName\""));
    }
}
