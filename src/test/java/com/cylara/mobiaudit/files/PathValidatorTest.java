/*
 * Checks PathValidator.validate: a name that stays within the storage passes without an exception,
 * while one whose .. segments climb above the storage root throws IllegalArgumentException.
 */
package com.cylara.mobiaudit.files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PathValidatorTest {

    @Test
    public void acceptsANameInsideTheStorage() {
        // Passing means no exception is thrown; validate has no return value to check.
        PathValidator.validate("/profile1/survey1/IMG_1.jpg");
    }

    @Test(expected = IllegalArgumentException.class)
    public void refusesANameThatClimbsOutOfTheStorage() {
        PathValidator.validate("/profile1/../../shared_prefs/x.xml");
    }
}
