/*
 * Types two width and length pairs on the size screen, saves them, wipes the in-memory list and
 * launches the splash, which must load only the readable pair back from storage. The second test
 * marks the app as killed and expects the size screen to hand over to the splash. TestHosts.reset
 * comes first in each test because the statics that ParmUtil holds outlive a test.
 */
package com.ixderex.phonecut;

import static org.junit.Assert.assertEquals;

import android.widget.EditText;

import com.ixderex.util.ParmUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SizeSetActivityTest {
    @Test
    public void savedSizesAreBackAfterARestart() {
        TestHosts.reset();
        SizeSetActivity activity = Robolectric.setupActivity(SizeSetActivity.class);
        ((EditText) activity.findViewById(R.id.et_w1)).setText("70");
        ((EditText) activity.findViewById(R.id.et_l1)).setText("150");
        // Too large to read: dropped as an empty size is.
        ((EditText) activity.findViewById(R.id.et_w2)).setText("99999999999");
        ((EditText) activity.findViewById(R.id.et_l2)).setText("160");
        activity.findViewById(R.id.bt_save).performClick();
        // Emptied here, so the asserts after the splash can pass only if the splash reloads the
        // saved sizes.
        ParmUtil.customSizeMapList.clear();

        Robolectric.setupActivity(SplashActivity.class);
        // A single entry shows that the pair with the unreadable width was not stored.
        assertEquals(1, ParmUtil.customSizeMapList.size());
        assertEquals("70", ParmUtil.customSizeMapList.get(0).get("wSize"));
        assertEquals("150", ParmUtil.customSizeMapList.get(0).get("lSize"));
    }

    @Test
    public void restartAfterTheAppWasKilledOpensTheSplash() {
        TestHosts.reset();
        TestHosts.assertRestartOpensTheSplash(SizeSetActivity.class);
    }
}
