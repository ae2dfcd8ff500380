package com.ixderex.util;

import com.ixderex.data.SpClassPoint;
import com.ixderex.data.SpPoint;

import java.util.ArrayList;
import java.util.List;

/**
 * Plot pipeline for server cut data. The points live in a RedPltFileToPoint; after every step the
 * bounds are copied to the shared statics the screens read.
 */
public class PLTFileHandle {
    public static long iMinX, iMinY, iMaxX, iMaxY;
    public static long MaxXLenght, MaxYLenght;

    // A corner gets the AG overcut when it turns more than SHARP_TURN degrees between edges of at
    // least MIN_EDGE units (shorter edges are rounding steps of a curve).
    private static final double SHARP_TURN = 30;
    private static final double MIN_EDGE = 8;

    private final RedPltFileToPoint plt = new RedPltFileToPoint();

    /** Loads plot text (not a path), replacing the current points. */
    public void ReadFiletoPoint(String pltText) {
        plt.getCuttingString(pltText);
        bounds();
    }

    public void GetPointMinMax() {
        plt.setPointMinMax();
        bounds();
    }

    public void OffsetOrigin(long minX, long minY) {
        plt.OffsetOrigin((int) minX, (int) minY);
        bounds();
    }

    /** Turns by deg degrees; the caller moves the result back to the origin. */
    public void Rotate(double deg) {
        plt.PeepParmAngle(deg);
        bounds();
    }

    public void DataMirror(int x, int y) {
        plt.DataMirror(x, y);
        bounds();
    }

    public void ExChangeXY() {
        plt.ExChangeXY();
        bounds();
    }

    public void OffsetCenter(long width, long height, int selectId, boolean exchanged) {
        plt.OffsetCenter(width, height, selectId, exchanged);
        bounds();
    }

    public void CustomOffsetCenter(long width, long height, int boxW, int boxL) {
        plt.CustomOffsetCenter(width, height, boxW, boxL);
        bounds();
    }

    public void Offset3mm() {
        plt.Offset3mm();
        bounds();
    }

    /** DA knife shift along Y; the fixed amount does not depend on w. */
    public void OffsetDA(long w) {
        plt.OffsetDA();
        bounds();
    }

    /** Link optimisation: within each layer, cut the contour whose start is nearest first. */
    public void Sort() {
        int x = 0, y = 0;
        for (SpClassPoint layer : plt.getSpClassPoints()) {
            List<List<SpPoint>> left = contours(layer.getPointList());
            List<SpPoint> sorted = new ArrayList<>();
            // A layer that opens pen down continues from the pen: that part stays first.
            boolean keepFirst = !left.isEmpty() && left.get(0).get(0).getPD() == 'D';
            while (!left.isEmpty()) {
                int best = keepFirst ? 0 : nearest(left, x, y);
                keepFirst = false;
                List<SpPoint> next = left.remove(best);
                sorted.addAll(next);
                x = next.get(next.size() - 1).getX();
                y = next.get(next.size() - 1).getY();
            }
            layer.getPointList().clear();
            layer.getPointList().addAll(sorted);
        }
    }

    /**
     * The whole framed file with corner processing: ag > 0 overcuts ag units past each sharp
     * corner and comes back, cs > 0 runs each closed contour cs units past its start.
     */
    public String ProcAngleClosed(int ag, int cs) {
        List<SpClassPoint> out = new ArrayList<>();
        for (SpClassPoint layer : plt.getSpClassPoints()) {
            SpClassPoint done = new SpClassPoint(layer.getType());
            for (List<SpPoint> c : contours(layer.getPointList())) {
                List<SpPoint> pts = done.getPointList();
                int n = c.size() - 1;
                boolean closed = n >= 2 && same(c.get(0), c.get(n));
                pts.add(c.get(0));
                for (int i = 1; i <= n; i++) {
                    pts.add(c.get(i));
                    SpPoint after = i < n ? c.get(i + 1) : closed ? c.get(1) : null;
                    if (ag > 0 && after != null && sharp(c.get(i - 1), c.get(i), after)) {
                        pts.add(along(c.get(i - 1), c.get(i), dist(c.get(i - 1), c.get(i)) + ag));
                        pts.add(c.get(i));
                    }
                }
                if (closed && cs > 0) {
                    double rest = cs;
                    for (int i = 1; i <= n && rest > 0; i++) {
                        double len = dist(c.get(i - 1), c.get(i));
                        pts.add(rest < len ? along(c.get(i - 1), c.get(i), rest) : c.get(i));
                        rest -= len;
                    }
                }
            }
            out.add(done);
        }
        return RedPltFileToPoint.frame(RedPltFileToPoint.body(out, true));
    }

    /** bodyOnly: the plot commands alone; otherwise the whole framed file. */
    public String OutputNowPLTData(boolean bodyOnly) {
        String body = RedPltFileToPoint.body(plt.getSpClassPoints(), true);
        return bodyOnly ? body : RedPltFileToPoint.frame(body);
    }

    /** Plain plot text to read back in. */
    public String OutputMiddlePLTData() {
        return RedPltFileToPoint.body(plt.getSpClassPoints(), true);
    }

    // The slots are placed before their last ExChangeXY, so x here is output Y and y output X.
    public void OffsetSmallRoundedRectangle(int frameX, int frameY) {
        moveCentreTo(frameY / 2, frameX / 8);
    }

    public void OffsetBigRoundedRectangle(int frameX, int frameY) {
        moveCentreTo(frameY / 2, frameX * 7 / 8);
    }

    public String GetPorePositionData() {
        return OutputMiddlePLTData();
    }

    public String OutputMiddleRoundedRectangleData() {
        return OutputMiddlePLTData();
    }

    /** The slot as PU/PD commands, to go between "XSR;IN;" and the outline. */
    public String OutputNowPorePositionData() {
        return RedPltFileToPoint.body(plt.getSpClassPoints(), false);
    }

    /**
     * Centres the swapped outline in the frame. maxX, maxY and the corrections were taken before
     * the swap, so they count along output Y and X respectively.
     */
    public void CustomOffset4RoundedRectangleCenter(long maxX, long maxY, int frameX, int frameY, int needX, int needY) {
        moveMinTo((frameX - maxY) / 2 + needY, (frameY - maxX) / 2 + needX);
    }

    private void moveCentreTo(long x, long y) {
        moveMinTo(x - plt.getMaxXLenght() / 2, y - plt.getMaxYLenght() / 2);
    }

    private void moveMinTo(long x, long y) {
        plt.setPointMinMax();
        OffsetOrigin(plt.getPointMinX() - x, plt.getPointMinY() - y);
    }

    private void bounds() {
        iMinX = plt.getPointMinX();
        iMinY = plt.getPointMinY();
        iMaxX = plt.getPointMaxX();
        iMaxY = plt.getPointMaxY();
        MaxXLenght = iMaxX - iMinX;
        MaxYLenght = iMaxY - iMinY;
    }

    // Splits a layer into contours, each starting at a pen-up point.
    private static List<List<SpPoint>> contours(List<SpPoint> points) {
        List<List<SpPoint>> result = new ArrayList<>();
        for (SpPoint p : points) {
            if (result.isEmpty() || p.getPD() == 'U') {
                result.add(new ArrayList<SpPoint>());
            }
            result.get(result.size() - 1).add(p);
        }
        return result;
    }

    private static int nearest(List<List<SpPoint>> contours, int x, int y) {
        int best = 0;
        long bestDist = Long.MAX_VALUE;
        for (int i = 0; i < contours.size(); i++) {
            SpPoint start = contours.get(i).get(0);
            long dx = start.getX() - x, dy = start.getY() - y;
            if (dx * dx + dy * dy < bestDist) {
                bestDist = dx * dx + dy * dy;
                best = i;
            }
        }
        return best;
    }

    private static boolean same(SpPoint a, SpPoint b) {
        return a.getX() == b.getX() && a.getY() == b.getY();
    }

    private static double dist(SpPoint a, SpPoint b) {
        return Math.hypot(b.getX() - a.getX(), b.getY() - a.getY());
    }

    // The pen-down point at distance d from a on the line a->b.
    private static SpPoint along(SpPoint a, SpPoint b, double d) {
        double len = dist(a, b);
        return new SpPoint('D', (int) Math.round(a.getX() + (b.getX() - a.getX()) * d / len),
                (int) Math.round(a.getY() + (b.getY() - a.getY()) * d / len));
    }

    private static boolean sharp(SpPoint a, SpPoint b, SpPoint c) {
        double in = dist(a, b), out = dist(b, c);
        if (in < MIN_EDGE || out < MIN_EDGE) {
            return false;
        }
        double cos = ((b.getX() - a.getX()) * (double) (c.getX() - b.getX())
                + (b.getY() - a.getY()) * (double) (c.getY() - b.getY())) / (in * out);
        return cos < Math.cos(Math.toRadians(SHARP_TURN));
    }
}
