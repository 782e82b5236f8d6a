/*
 * Checks CommonFunction's demo scan limit and activation test against the app's shared
 * preferences, which start empty in each Robolectric test. The scan count is stored under
 * ApplicationCameraUsageKey as a JSON object mapping a yyyy-MM-dd date to a count. The tests write
 * that value directly to set up edge cases.
 */
package com.normera.snapp.ar.jilin.Modules;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.normera.snapp.ar.jilin.Activity.SharedPreferencesHandler.SharedPreferenceHandler;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CommonFunctionTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferenceHandler preferences = new SharedPreferenceHandler(app);
    private final String today = new SimpleDateFormat("yyyy-MM-dd").format(new Date());

    @Test
    public void scansAreCountedPerDayUpToTheDemoLimit() {
        assertTrue(CommonFunction.checkDemoScannedCount(app));
        CommonFunction.addScanningCount(app);
        CommonFunction.addScanningCount(app);
        // Two scans today give one key holding 2.
        assertEquals("{\"" + today + "\":2}", preferences.getPreferenceString("ApplicationCameraUsageKey"));

        // From 99, one more scan is still allowed; after it the count is 100 and the check fails,
        // so the limit is reached at 100.
        preferences.setPreference("ApplicationCameraUsageKey", "{\"" + today + "\":99}");
        assertTrue(CommonFunction.checkDemoScannedCount(app));
        CommonFunction.addScanningCount(app);
        assertFalse(CommonFunction.checkDemoScannedCount(app));

        // A count under another date does not count against today, however large.
        preferences.setPreference("ApplicationCameraUsageKey", "{\"2000-01-01\":500}");
        assertTrue(CommonFunction.checkDemoScannedCount(app));
    }

    @Test
    public void aCorruptStoredCountIsDropped() {
        preferences.setPreference("ApplicationCameraUsageKey", "not json");
        assertTrue(CommonFunction.checkDemoScannedCount(app));
        CommonFunction.addScanningCount(app);
        // A value that is not JSON lets scanning go on, and the next scan removes the key instead
        // of starting a fresh count.
        assertNull(preferences.getPreferenceString("ApplicationCameraUsageKey"));
    }

    @Test
    public void anyStoredKeyActivates() {
        assertFalse(CommonFunction.isApplicationActivated(app));
        // An empty key counts as not activated; any non-empty one activates.
        preferences.setPreference("ApplicationIsActivatedKey", "");
        assertFalse(CommonFunction.isApplicationActivated(app));
        preferences.setPreference("ApplicationIsActivatedKey", "KEY-1");
        assertTrue(CommonFunction.isApplicationActivated(app));
    }
}
