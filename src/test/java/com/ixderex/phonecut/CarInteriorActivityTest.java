package com.ixderex.phonecut;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;

import com.ixderex.data.NewCarIndexData;
import com.ixderex.util.ParmUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import phonecut.stubs.AppServer;

@RunWith(RobolectricTestRunner.class)
public class CarInteriorActivityTest {
    /** The stand-in's pictures are plain colours: this one is 红旗 2021's. */
    static final int RED_FLAG = 0xB25975;
    private AppServer server;

    @Before
    public void setUp() throws Exception {
        TestHosts.reset();
        server = TestHosts.startServer();
        TestHosts.signIn();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** The car category of the main screen opens the picker. */
    static CarInteriorActivity openFromClassify() {
        ClassifyActivity classify = Robolectric.buildActivity(ClassifyActivity.class).setup().get();
        ((ListView) classify.findViewById(R.id.lv_category)).performItemClick(null, 10, 10);
        Intent next = shadowOf(classify).getNextStartedActivity();
        assertEquals(CarInteriorActivity.class.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(CarInteriorActivity.class, next).setup().get();
    }

    /**
     * As TestHosts.waitFor, but lets the clock run: a layout (a spinner refilled, an image set) holds
     * back the replies on the main looper until its frame comes.
     */
    static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Picks the entry at position of a level once the server has filled it with count entries. */
    static void pick(CarInteriorActivity activity, int spinnerId, int count, int position) {
        Spinner spinner = activity.findViewById(spinnerId);
        waitFor(() -> spinner.getCount() == count);
        // Without animation the pick is told once, at the next layout.
        spinner.setSelection(position, false);
    }

    /** Waits for the car's picture from the server (a plain colour) in place of the placeholder. */
    static void waitForCarImage(ImageView image, int rgb) {
        waitFor(() -> image.getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) image.getDrawable()).getBitmap() != null
                && ((BitmapDrawable) image.getDrawable()).getBitmap().getPixel(0, 0) == (0xFF000000 | rgb));
    }

    private static NewCarIndexData ok(CarInteriorActivity activity) {
        activity.findViewById(R.id.bt_ok).performClick();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(CarCutingActivity.class.getName(), next.getComponent().getClassName());
        return (NewCarIndexData) next.getExtras().getSerializable("data");
    }

    @Test
    public void walksBrandYearTypeSeriesAndSubtypeToTheCar() {
        CarInteriorActivity activity = openFromClassify();
        pick(activity, R.id.sp_brand, 3, 1);
        pick(activity, R.id.sp_year, 3, 1);
        pick(activity, R.id.sp_type, 2, 1);
        pick(activity, R.id.sp_series, 2, 1);
        pick(activity, R.id.sp_subtype, 3, 2);
        waitForCarImage(activity.findViewById(R.id.iv_car_view), 0xB259AD); // car/2.png
        NewCarIndexData car = ok(activity);
        assertEquals("奥迪 A4L 2019 45 TFSI", car.getData().get(0).getName());
        assertEquals("http://pictures.example:9012/car/2.png", car.getData().get(0).getQn_image());
    }

    @Test
    public void anEmptyLevelFetchesTheCarAtOnceAndEnglishNamesFallBack() {
        new ParmUtil().setEnglishState(true);
        CarInteriorActivity activity = openFromClassify();
        Spinner brands = activity.findViewById(R.id.sp_brand);
        waitFor(() -> brands.getCount() == 3);
        assertEquals("Audi", brands.getItemAtPosition(1));
        assertEquals("红旗", brands.getItemAtPosition(2));
        pick(activity, R.id.sp_brand, 3, 2);
        // 红旗's 2021 has no types: its car comes straight away.
        pick(activity, R.id.sp_year, 2, 1);
        waitForCarImage(activity.findViewById(R.id.iv_car_view), RED_FLAG);
        assertEquals(0, ((Spinner) activity.findViewById(R.id.sp_type)).getCount());
        assertEquals("红旗 2021", ok(activity).getData().get(0).getName());
    }

    @Test
    public void aLevelThatComesBackEmptyDropsItsOldEntries() throws Exception {
        // A second year of the first brand, with nothing below it.
        Files.write(TestHosts.dataDir.resolve("car.tsv"), "122\t12\t2018款\t2018\n".getBytes(StandardCharsets.UTF_8),
                StandardOpenOption.APPEND);
        CarInteriorActivity activity = openFromClassify();
        pick(activity, R.id.sp_brand, 3, 1);
        pick(activity, R.id.sp_year, 4, 1);
        Spinner types = activity.findViewById(R.id.sp_type);
        waitFor(() -> types.getCount() == 2);
        // 2018's types come back empty: the old 轿车 must go, as picking it would read past the emptied list.
        pick(activity, R.id.sp_year, 4, 3);
        waitFor(() -> types.getCount() == 1);
        // Its car is asked for at once (the stand-in has none).
        waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
    }
}
