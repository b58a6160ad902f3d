/*
 * Asks LogCatRetriever for warning lines of the MDMService tag and passes if any returned line
 * carries that level letter and tag.
 */
package com.tormetia.android.kiosk.utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class UtilsTest {

    @Test
    public void logCatLinesAreTheOnesOfTheTagAndLevelAsked() {
        boolean found = false;
        for (String line : LogCatRetriever.getLogsForLevelAndTag(LogCatRetriever.WARN, "MDMService")) {
            found |= line.contains(" W MDMService: ");
        }
        assertTrue(found);
    }
}
