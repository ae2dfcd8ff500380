/*
 * These tests feed short plotter command strings to PLTFileHandle and RedPltFileToPoint, run one
 * transform at a time and compare the emitted text or the reported bounds with values worked out
 * by hand. PLTFileHandle publishes its bounds through the static fields iMinX, iMinY, MaxXLenght
 * and MaxYLenght, so a check reads whatever the last refreshing call on any handle left there.
 * Tests that reuse one handle therefore depend on the order of their calls. RedPltFileToPoint
 * reports bounds through getters, and its static body and frame helpers build the expected text.
 * Coordinates work out at 40 units per millimetre: Offset5mm gives 200 and Offset3mm gives 120.
 */
package com.ixderex.util;

import com.ixderex.data.SpClassPoint;
import com.ixderex.data.SpPoint;

import org.junit.Test;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class PltTransformTest {

    private static PLTFileHandle load(String plt) {
        // GetPointMinMax runs right after the read so the static bounds describe this file before
        // any assertion reads them.
        PLTFileHandle h = new PLTFileHandle();
        h.ReadFiletoPoint(plt);
        h.GetPointMinMax();
        return h;
    }

    private static void assertMin(long x, long y) {
        assertEquals(x, PLTFileHandle.iMinX);
        assertEquals(y, PLTFileHandle.iMinY);
    }

    private static void assertExtent(long x, long y) {
        assertEquals(x, PLTFileHandle.MaxXLenght);
        assertEquals(y, PLTFileHandle.MaxYLenght);
    }

    @Test
    public void parseReadsFramedTextSpacesPairsAndLayers() {
        // X runs from -5 to 50, giving an extent of 55, and Y runs from 7 to 60, giving 53. The
        // expected output drops the framing and the empty SP5 layer, turns the space separator
        // into a comma and splits PD30,40,50,60 into one PD per pair.
        PLTFileHandle h = load("DSZ:99;XSR;IN;SP2;PU10 20;PD30,40,50,60;\r\nSP5;\r\nSP3;PD-5,7;@");
        assertEquals("SP2;PU10,20;PD30,40;PD50,60;SP3;PD-5,7;", h.OutputMiddlePLTData());
        assertMin(-5, 7);
        assertExtent(55, 53);
        // Reading again replaces the points; points before any SP go to layer 1.
        h.ReadFiletoPoint("PU1,2;PD3,4;");
        assertEquals("SP1;PU1,2;PD3,4;", h.OutputMiddlePLTData());
        // GetPointMinMax is not called again, so the test expects the read alone to refresh the
        // extent: 3-1 and 4-2.
        assertExtent(2, 2);
    }

    @Test
    public void originMirrorAndExchangeKeepTheBox() {
        PLTFileHandle h = load("PU10,20;PD40,20;PD10,80;");
        // Subtracting the minimum (10, 20) moves the box to 0..30 by 0..60.
        h.OffsetOrigin(PLTFileHandle.iMinX, PLTFileHandle.iMinY);
        assertEquals("SP1;PU0,0;PD30,0;PD0,60;", h.OutputMiddlePLTData());
        // With the box at the origin, x becomes 30-x, so 0 and 30 trade places.
        h.DataMirror(1, 0);
        assertEquals("SP1;PU30,0;PD0,0;PD30,60;", h.OutputMiddlePLTData());
        h.DataMirror(0, 1);
        assertEquals("SP1;PU30,60;PD0,60;PD30,0;", h.OutputMiddlePLTData());
        assertMin(0, 0);
        assertExtent(30, 60);
        // Swapping the axes turns the 30 by 60 extent into 60 by 30.
        h.ExChangeXY();
        assertEquals("SP1;PU60,30;PD60,0;PD0,30;", h.OutputMiddlePLTData());
        assertExtent(60, 30);

        // Away from the origin the mirror stays inside the current bounds.
        RedPltFileToPoint r = new RedPltFileToPoint();
        r.getCuttingString("PU10,20;PD40,20;PD10,80;");
        // The box here is 10..40 by 20..80, so x becomes 50-x and y becomes 100-y: (10, 20) goes
        // to (40, 80).
        r.DataMirror(1, 1);
        assertEquals("SP1;PU40,80;PD10,80;PD40,20;", RedPltFileToPoint.body(r.getSpClassPoints(), true));
    }

    @Test
    public void offsetCenterCentresOnTheFilmBox() {
        // 1000 along X, 2000 along Y; box 1 is 3840 x 7040.
        PLTFileHandle h = load("PU0,0;PD1000,2000;");
        // The expected minimum is 1420 = (3840-1000)/2 and 2520 = (7040-2000)/2.
        h.OffsetCenter(2000, 1000, 1, false);
        assertMin(1420, 2520);
        assertExtent(1000, 2000);

        // Exchanged: width is the X extent taken before the swap, box X runs along output Y.
        h = load("PU0,0;PD1000,2000;");
        long width = PLTFileHandle.MaxXLenght, height = PLTFileHandle.MaxYLenght;
        h.ExChangeXY();
        // With the exchanged flag the box axes swap: X gives (7040-2000)/2 = 2520 and Y gives
        // (3840-1000)/2 = 1420.
        h.OffsetCenter(width, height, 1, true);
        assertMin(2520, 1420);

        // Too long for the box: clamped to 0 on that axis.
        h = load("PU0,0;PD5000,100;");
        // The X extent of 5000 is wider than 3840, so X is 0, while Y gives (7040-100)/2 = 3470.
        h.OffsetCenter(100, 5000, 1, false);
        assertMin(0, 3470);

        // No box: 3 mm.
        h = load("PU0,0;PD5000,100;");
        h.OffsetCenter(100, 5000, 0, false);
        assertMin(120, 120);

        // The edited-file path starts away from the origin.
        RedPltFileToPoint r = new RedPltFileToPoint();
        r.getCuttingString("PU500,700;PD1500,2700;");
        r.OffsetCenter(2000, 1000, 6, false);
        // Box 6 works out to 16000 by 11120 from these expected values, with extents of 1000 by
        // 2000.
        assertEquals((16000 - 1000) / 2, r.getPointMinX());
        assertEquals((11120 - 2000) / 2, r.getPointMinY());
    }

    @Test
    public void customCenterAndFixedOffsets() {
        PLTFileHandle h = load("PU300,400;PD1300,2400;");
        // The expected minimum is 2300 = (5600-1000)/2 and 600 = (3200-2000)/2.
        h.CustomOffsetCenter(2000, 1000, 3200, 5600);
        assertMin(2300, 600);
        // Both differences are negative here, (800-1000)/2 and (1000-2000)/2, so both axes clamp
        // to 0.
        h.CustomOffsetCenter(2000, 1000, 1000, 800);
        assertMin(0, 0);
        h.Offset3mm();
        assertMin(120, 120);
        // Only Y moves, by 40 units, from 120 to 160, and the extent stays the same.
        h.OffsetDA(1000);
        assertMin(120, 160);
        assertExtent(1000, 2000);

        RedPltFileToPoint r = new RedPltFileToPoint();
        r.getCuttingString("PU-50,900;PD50,950;");
        // The offset works from the current minimum (-50, 900), not from the origin.
        r.Offset5mm();
        assertEquals(200, r.getPointMinX());
        assertEquals(200, r.getPointMinY());
        r.Offset3mm();
        r.OffsetDA();
        assertEquals(160, r.getPointMinY());
    }

    @Test
    public void framingLengthLeavesOutThree() {
        PLTFileHandle h = load("PU0,0;PD1,1;");
        assertEquals("SP1;PU0,0;PD1,1;", h.OutputNowPLTData(true));
        // The DSZ count leaves three characters out: the 24 characters after "DSZ:21;" minus 3
        // give 21.
        assertEquals("DSZ:21;XSR;IN;SP1;PU0,0;PD1,1;@", h.OutputNowPLTData(false));

        RedPltFileToPoint r = new RedPltFileToPoint();
        r.getCuttingString("SP2;PU120,340;PD1200,3400;SP4;PD5,5;");
        String file = r.OutputNowPLTData();
        int head = file.indexOf(';') + 1;
        // The same rule is checked in general: head is the index just past the first ';', so the
        // count is the remaining length minus 3.
        assertEquals(file.length() - head - 3, Integer.parseInt(file.substring(4, head - 1)));
        assertTrue(file.endsWith("SP4;PD5,5;@"));
    }

    @Test
    public void angleClosingOvercutsSharpCornersAndRunsPastTheStart() {
        String square = "SP1;PU0,0;PD100,0;PD100,100;PD0,100;PD0,0;SP2;PU200,0;PD300,0;";
        PLTFileHandle h = load(square);
        // With both arguments zero the framed text comes back unchanged.
        assertEquals(h.OutputNowPLTData(false), h.ProcAngleClosed(0, 0));

        // The closed square continues 20 units past its start along its first side, while the open
        // line in layer 2 is not extended.
        assertEquals(RedPltFileToPoint.frame("SP1;PU0,0;PD100,0;PD100,100;PD0,100;PD0,0;PD20,0;"
                + "SP2;PU200,0;PD300,0;"), h.ProcAngleClosed(0, 20));
        // Past a corner and back; the open line in layer 2 has no corner.
        assertEquals(RedPltFileToPoint.frame("SP1;PU0,0;PD100,0;PD110,0;PD100,0;PD100,100;PD100,110;"
                + "PD100,100;PD0,100;PD-10,100;PD0,100;PD0,0;PD0,-10;PD0,0;SP2;PU200,0;PD300,0;"),
                h.ProcAngleClosed(10, 0));

        // A rounded slot has no sharp corner, only rounding steps.
        h.ReadFiletoPoint(new RectangleConfig(1.515 / 2, 30, 11.03, 3.03).blist());
        assertEquals(h.OutputNowPLTData(false), h.ProcAngleClosed(20, 0));
    }

    @Test
    public void sortCutsNearestContourFirstAndKeepsGeometry() {
        PLTFileHandle h = load("SP1;PU500,500;PD600,500;PU0,0;PD10,0;PD10,10;PU100,100;PD100,200;"
                + "SP2;PU900,900;PD901,901;PU700,700;PD701,701;");
        // The expected order takes (0, 0), then (100, 100), then (500, 500) in layer 1, and 700
        // before 900 in layer 2, while the points inside each contour keep their order.
        h.Sort();
        assertEquals("SP1;PU0,0;PD10,0;PD10,10;PU100,100;PD100,200;PU500,500;PD600,500;"
                + "SP2;PU700,700;PD701,701;PU900,900;PD901,901;", h.OutputMiddlePLTData());

        // A layer that opens pen down keeps that part first.
        h = load("SP1;PD50,50;PU900,900;PD901,901;PU0,0;PD1,1;");
        h.Sort();
        assertEquals("SP1;PD50,50;PU0,0;PD1,1;PU900,900;PD901,901;", h.OutputMiddlePLTData());
    }

    @Test
    public void rotations() {
        // Preview quarter turn: the live list turns and its min stays at 0,0.
        RedPltFileToPoint r = new RedPltFileToPoint();
        r.getCuttingString("PU50,20;PD350,20;PD350,120;");
        List<SpClassPoint> live = r.getSpClassPoints();
        r.setPointMinMax();
        // The points become (0,0), (300,0) and (300,100), and the Y mirror then makes them
        // (0,100), (300,100) and (300,0).
        r.OffsetOrigin(r.getPointMinX(), r.getPointMinY());
        r.DataMirror(0, 1);
        r.Rotate();
        assertEquals(0, r.getPointMinX());
        assertEquals(0, r.getPointMinY());
        assertEquals(100, r.getMaxXLenght());
        assertEquals(300, r.getMaxYLenght());
        // The list fetched before Rotate shows the turned points, so the test expects rotation in
        // place: each point goes to (100-y, x).
        assertEquals("SP1;PU0,0;PD0,300;PD100,300;", RedPltFileToPoint.body(live, true));

        // Free angle: counter-clockwise about the origin.
        PLTFileHandle h = load("PU100,0;PD200,0;");
        h.Rotate(90.0);
        assertEquals("SP1;PU0,100;PD0,200;", h.OutputMiddlePLTData());
        r.getCuttingString("PU100,0;");
        r.PeepParmAngle(45.0);
        // 100·cos 45° is about 70.71, which rounds to 71 on both axes.
        assertEquals(71, r.getPointMinX());
        assertEquals(71, r.getPointMinY());
    }

    @Test
    public void carFileWithCrlfAndEmptyLayers() {
        RedPltFileToPoint r = new RedPltFileToPoint();
        r.getCuttingString("IN;\r\nSP1;\r\nPU120 340;\r\nPD200 340;\r\nSP2;\r\nSP3;\r\nPU0 0;\r\nPD5 5;\r\nSP0;\r\n");
        List<SpClassPoint> layers = r.getSpClassPoints();
        // Only layers 1 and 3 survive, because the empty SP2 and the trailing SP0 produce no
        // layer.
        assertEquals(2, layers.size());
        assertEquals(1, layers.get(0).getType());
        assertEquals(3, layers.get(1).getType());
        assertEquals('U', layers.get(0).getPointList().get(0).getPD());
        assertEquals('D', layers.get(0).getPointList().get(1).getPD());
        r.setPointMinMax();
        r.ExChangeXY();
        r.Offset5mm();
        // After the swap the points are (340,120), (340,200), (0,0) and (5,5), and the 5 mm offset
        // adds 200 to each coordinate.
        assertEquals(RedPltFileToPoint.frame("SP1;PU540,320;PD540,400;SP3;PU200,200;PD205,205;"),
                r.OutputNowPLTData());
    }

    @Test
    public void roundedRectangleIsClosedAndSized() {
        for (double length : new double[] {11.03, 15.03}) {
            String plt = new RectangleConfig(1.515 / 2, 30, length, 3.03).blist();
            RedPltFileToPoint r = new RedPltFileToPoint();
            r.getCuttingString(plt);
            List<SpPoint> pts = r.getSpClassPoints().get(0).getPointList();
            assertEquals('U', pts.get(0).getPD());
            assertEquals(pts.get(0).getX(), pts.get(pts.size() - 1).getX());
            assertEquals(pts.get(0).getY(), pts.get(pts.size() - 1).getY());
            // 11.03·40 = 441.2 rounds to 441 and 15.03·40 = 601.2 rounds to 601, while 3.03·40 =
            // 121.2 gives the expected 121.
            assertEquals(Math.round(length * 40), r.getMaxXLenght());
            assertEquals(121, r.getMaxYLenght());
        }
    }

    @Test
    public void autoFramePlacesSlotsAndOutline() {
        // The callers' sequence for the small slot in the 8000 x 3600 frame.
        PLTFileHandle h = new PLTFileHandle();
        h.ReadFiletoPoint(new RectangleConfig(1.515 / 2, 30, 11.03, 3.03).blist());
        h.ExChangeXY();
        h.GetPointMinMax();
        h.OffsetOrigin(PLTFileHandle.iMinX, PLTFileHandle.iMinY);
        h.OffsetSmallRoundedRectangle(8000, 3600);
        // Reading the placed pore data back replaces the slot with its positioned copy before the
        // axes are swapped back.
        h.ReadFiletoPoint(h.GetPorePositionData());
        h.GetPointMinMax();
        h.ExChangeXY();
        h.ReadFiletoPoint(h.OutputMiddleRoundedRectangleData());
        String pore = h.OutputNowPorePositionData();
        assertTrue(pore.startsWith("PU") && !pore.contains("SP"));
        // Long side along output X, centred at (1000, 1800).
        assertExtent(441, 121);
        // The extent is 441 by 121, so the centre at 1000 puts iMinX at 780, and Y is allowed one
        // unit of rounding.
        assertEquals(1000, PLTFileHandle.iMinX + PLTFileHandle.MaxXLenght / 2);
        assertEquals(1800, PLTFileHandle.iMinY + PLTFileHandle.MaxYLenght / 2, 1);

        // Outline 100 (X) by 300 (Y) before the swap, corrections (10, 20).
        h.ReadFiletoPoint("SP1;PU40,50;PD140,350;");
        h.GetPointMinMax();
        h.OffsetOrigin(PLTFileHandle.iMinX, PLTFileHandle.iMinY);
        // The extents are taken before the swap, while the outline is still 100 by 300.
        long maxX = PLTFileHandle.MaxXLenght, maxY = PLTFileHandle.MaxYLenght;
        h.ExChangeXY();
        h.CustomOffset4RoundedRectangleCenter(maxX, maxY, 8000, 3600, 10, 20);
        // After the swap the X extent is 300, so X is (8000-300)/2+20 = 3870 and Y is
        // (3600-100)/2+10 = 1760.
        assertMin((8000 - 300) / 2 + 20, (3600 - 100) / 2 + 10);
    }
}
