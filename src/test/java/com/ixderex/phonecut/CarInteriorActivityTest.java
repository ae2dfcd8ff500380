/*
 * Robolectric tests for the CarInteriorActivity car picker, whose brand, year, type, series and
 * subtype spinners fill from the server one level after another. ok taps OK, asserts that
 * CarCutingActivity is started, and returns the NewCarIndexData carried as the "data" extra. The
 * tests cover a full five-level walk, a year with no types that fetches its car at once, English
 * names, a level that comes back empty, and a reply that arrives while the picker is stopped.
 */
package com.ixderex.phonecut;

import static com.ixderex.phonecut.TestHosts.RED_FLAG;
import static com.ixderex.phonecut.TestHosts.openCarPickerFromClassify;
import static com.ixderex.phonecut.TestHosts.pickCarLevel;
import static com.ixderex.phonecut.TestHosts.stopThroughTheDelay;
import static com.ixderex.phonecut.TestHosts.waitFor;
import static com.ixderex.phonecut.TestHosts.waitForServerImage;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.Spinner;

import com.ixderex.data.NewCarIndexData;
import com.ixderex.util.ParmUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;

import phonecut.stubs.AppServer;

@RunWith(RobolectricTestRunner.class)
public class CarInteriorActivityTest {
    private AppServer server;

    @Before
    public void setUp() throws Exception {
        server = TestHosts.startSignedIn();
    }

    @After
    public void tearDown() throws Exception {
        TestHosts.stop(server, null);
    }

    private static NewCarIndexData ok(CarInteriorActivity activity) {
        activity.findViewById(R.id.bt_ok).performClick();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(CarCutingActivity.class.getName(), next.getComponent().getClassName());
        // Returns null when the intent carries no "data" extra, which the empty-level test relies
        // on.
        return (NewCarIndexData) next.getExtras().getSerializable("data");
    }

    @Test
    public void walksBrandYearTypeSeriesAndSubtypeToTheCar() {
        CarInteriorActivity activity = openCarPickerFromClassify();
        pickCarLevel(activity, R.id.sp_brand, 3, 1);
        pickCarLevel(activity, R.id.sp_year, 3, 1);
        pickCarLevel(activity, R.id.sp_type, 2, 1);
        pickCarLevel(activity, R.id.sp_series, 2, 1);
        pickCarLevel(activity, R.id.sp_subtype, 3, 2);
        waitForServerImage(activity.findViewById(R.id.iv_car_view), 0xB259AD); // car/2.png
        NewCarIndexData car = ok(activity);
        assertEquals("奥迪 A4L 2019 45 TFSI", car.getData().get(0).getName());
        // The image URL is passed on together with the name.
        assertEquals("http://pictures.example:9012/car/2.png", car.getData().get(0).getQn_image());
    }

    @Test
    public void anEmptyLevelFetchesTheCarAtOnceAndEnglishNamesFallBack() {
        // Set before the picker opens, so the brand list is requested with the English setting.
        new ParmUtil().setEnglishState(true);
        CarInteriorActivity activity = openCarPickerFromClassify();
        Spinner brands = activity.findViewById(R.id.sp_brand);
        // Waits for the brand spinner to hold its 3 entries before reading positions 1 and 2.
        waitFor(() -> brands.getCount() == 3);
        assertEquals("Audi", brands.getItemAtPosition(1));
        assertEquals("红旗", brands.getItemAtPosition(2));
        // Picks position 2, which the assertion above shows is 红旗.
        pickCarLevel(activity, R.id.sp_brand, 3, 2);
        // 红旗's 2021 has no types: its car comes straight away.
        pickCarLevel(activity, R.id.sp_year, 2, 1);
        waitForServerImage(activity.findViewById(R.id.iv_car_view), RED_FLAG);
        // The type spinner stays empty because this year has no types.
        assertEquals(0, ((Spinner) activity.findViewById(R.id.sp_type)).getCount());
        assertEquals("红旗 2021", ok(activity).getData().get(0).getName());
    }

    @Test
    public void aLevelThatComesBackEmptyDropsItsOldEntries() throws Exception {
        // A second year of the first brand, with nothing below it.
        Files.write(TestHosts.dataDir.resolve("car.tsv"), "122\t12\t2018款\t2018\n".getBytes(StandardCharsets.UTF_8),
                StandardOpenOption.APPEND);
        // With the appended row, the first brand has 4 year entries instead of 3, as the spinner
        // counts below show.
        CarInteriorActivity activity = openCarPickerFromClassify();
        pickCarLevel(activity, R.id.sp_brand, 3, 1);
        pickCarLevel(activity, R.id.sp_year, 4, 1);
        Spinner types = activity.findViewById(R.id.sp_type);
        // The first year's types arrive as 2 entries.
        waitFor(() -> types.getCount() == 2);
        // 2018's types come back empty: the old 轿车 must go, as picking it would read past the emptied list.
        pickCarLevel(activity, R.id.sp_year, 4, 3);
        // Picking the appended year must shrink the type spinner instead of keeping the entries
        // from the first year.
        waitFor(() -> types.getCount() == 1);
        // Its car is asked for at once (the stand-in has none): OK passes no car on.
        waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
        // No car came back, so OK starts the cutting screen without a data extra.
        assertNull(ok(activity));
    }

    @Test
    public void aReplyThatLandsWhileThePickerIsStoppedStillFillsItsLevel() {
        // Left at once, while its brands are on the way: they come all the same, and the loader goes.
        ActivityController<CarInteriorActivity> picker = Robolectric.buildActivity(CarInteriorActivity.class).create().start().resume();
        // The brand request is still in flight when the picker stops. The later picks only succeed
        // if the reply filled the spinner and the loading dialog went away while the picker was
        // stopped.
        CarInteriorActivity activity = stopThroughTheDelay(picker);
        picker.visible();
        pickCarLevel(activity, R.id.sp_brand, 3, 1);
        pickCarLevel(activity, R.id.sp_year, 3, 1);
    }
}
