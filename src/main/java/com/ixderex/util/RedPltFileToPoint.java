package com.ixderex.util;

import com.ixderex.data.SpClassPoint;
import com.ixderex.data.SpPoint;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Plot text as layers of points, with the transforms the previews, the edited files and the car
 * templates use. Units are 1/40 mm. Every transform leaves the bounds current.
 */
public class RedPltFileToPoint {
    // Film box capacity (X, Y) for selectId 1..6.
    private static final int[][] BOX_SIZE = {{3840, 7040}, {4400, 7600}, {9200, 7320},
            {11200, 7520}, {12600, 9320}, {16000, 11120}};
    // DA (eccentric knife) shift along Y: 1 mm.
    private static final int DA_OFFSET = 40;

    private List<SpClassPoint> spClassPoints = new ArrayList<>();
    private int minX, minY, maxX, maxY;

    /**
     * Reads plot text: "SPn;" starts layer n, "PU x,y;" / "PD x,y;" (comma or space, several pairs
     * allowed) add points. Anything else (IN, XSR, DSZ, @, line breaks) is skipped, and so are
     * layers without points. Points before any SP go to layer 1.
     */
    public void getCuttingString(String pltText) {
        spClassPoints = parse(pltText);
        setPointMinMax();
    }

    /** The live list: the transforms below change its points in place. */
    public List<SpClassPoint> getSpClassPoints() {
        return spClassPoints;
    }

    public void setPointMinMax() {
        boolean first = true;
        minX = minY = maxX = maxY = 0;
        for (SpClassPoint layer : spClassPoints) {
            for (SpPoint p : layer.getPointList()) {
                if (first) {
                    minX = maxX = p.getX();
                    minY = maxY = p.getY();
                    first = false;
                } else {
                    minX = Math.min(minX, p.getX());
                    maxX = Math.max(maxX, p.getX());
                    minY = Math.min(minY, p.getY());
                    maxY = Math.max(maxY, p.getY());
                }
            }
        }
    }

    public int getPointMinX() {
        return minX;
    }

    public int getPointMinY() {
        return minY;
    }

    public int getPointMaxX() {
        return maxX;
    }

    public int getPointMaxY() {
        return maxY;
    }

    public int getMaxXLenght() {
        return maxX - minX;
    }

    public int getMaxYLenght() {
        return maxY - minY;
    }

    public void OffsetOrigin(int minX, int minY) {
        for (SpClassPoint layer : spClassPoints) {
            for (SpPoint p : layer.getPointList()) {
                p.setX(p.getX() - minX);
                p.setY(p.getY() - minY);
            }
        }
        setPointMinMax();
    }

    /** x == 1 flips X, y == 1 flips Y, both inside the current bounds (the box does not move). */
    public void DataMirror(int x, int y) {
        for (SpClassPoint layer : spClassPoints) {
            for (SpPoint p : layer.getPointList()) {
                if (x == 1) {
                    p.setX(minX + maxX - p.getX());
                }
                if (y == 1) {
                    p.setY(minY + maxY - p.getY());
                }
            }
        }
    }

    /** Quarter turn for the preview; the min corner ends at (0, 0). */
    public void Rotate() {
        for (SpClassPoint layer : spClassPoints) {
            for (SpPoint p : layer.getPointList()) {
                int x = p.getX();
                p.setX(maxY - p.getY());
                p.setY(x - minX);
            }
        }
        setPointMinMax();
    }

    /** Turns the drawing by deg degrees (counter-clockwise) about the origin. */
    public void PeepParmAngle(double deg) {
        double cos = Math.cos(Math.toRadians(deg));
        double sin = Math.sin(Math.toRadians(deg));
        for (SpClassPoint layer : spClassPoints) {
            for (SpPoint p : layer.getPointList()) {
                int x = p.getX();
                int y = p.getY();
                p.setX((int) Math.round(x * cos - y * sin));
                p.setY((int) Math.round(x * sin + y * cos));
            }
        }
        setPointMinMax();
    }

    public void ExChangeXY() {
        for (SpClassPoint layer : spClassPoints) {
            for (SpPoint p : layer.getPointList()) {
                int x = p.getX();
                p.setX(p.getY());
                p.setY(x);
            }
        }
        setPointMinMax();
    }

    /**
     * Centres the drawing on film box selectId. width is the output-Y extent, height the output-X
     * extent; when exchanged, the box's X runs along output Y. Without a box it is Offset3mm.
     */
    public void OffsetCenter(long width, long height, int selectId, boolean exchanged) {
        if (selectId < 1 || selectId > BOX_SIZE.length) {
            Offset3mm();
            return;
        }
        int[] box = BOX_SIZE[selectId - 1];
        long boxX = exchanged ? box[1] : box[0];
        long boxY = exchanged ? box[0] : box[1];
        moveMinTo(Math.max(0, (boxX - height) / 2), Math.max(0, (boxY - width) / 2));
    }

    /** As OffsetCenter for a custom box: boxW lies along output Y, boxL along output X. */
    public void CustomOffsetCenter(long width, long height, int boxW, int boxL) {
        moveMinTo(Math.max(0, (boxL - height) / 2), Math.max(0, (boxW - width) / 2));
    }

    public void Offset3mm() {
        moveMinTo(120, 120);
    }

    public void Offset5mm() {
        moveMinTo(200, 200);
    }

    public void OffsetDA() {
        OffsetOrigin(0, -DA_OFFSET);
    }

    /** The whole cut file, framed for the machine. */
    public String OutputNowPLTData() {
        return frame(body(spClassPoints, true));
    }

    // Callers here never moved the drawing to the origin, so go from the min corner.
    private void moveMinTo(long x, long y) {
        setPointMinMax();
        OffsetOrigin((int) (minX - x), (int) (minY - y));
    }

    static List<SpClassPoint> parse(String pltText) {
        List<SpClassPoint> layers = new ArrayList<>();
        SpClassPoint layer = null;
        for (String cmd : pltText.split(";")) {
            cmd = cmd.trim();
            if (cmd.startsWith("SP")) {
                layer = new SpClassPoint(number(cmd.substring(2)));
                layers.add(layer);
            } else if (cmd.startsWith("PU") || cmd.startsWith("PD")) {
                String[] values = cmd.substring(2).trim().split("[,\\s]+");
                for (int i = 0; i + 1 < values.length; i += 2) {
                    if (layer == null) {
                        layer = new SpClassPoint(1);
                        layers.add(layer);
                    }
                    layer.getPointList().add(new SpPoint(cmd.charAt(1), number(values[i]), number(values[i + 1])));
                }
            }
        }
        Iterator<SpClassPoint> it = layers.iterator();
        while (it.hasNext()) {
            if (it.next().getPointList().isEmpty()) {
                it.remove();
            }
        }
        return layers;
    }

    private static int number(String s) {
        s = s.trim();
        return s.isEmpty() ? 0 : (int) Math.round(Double.parseDouble(s));
    }

    /** Plot commands without framing; withLayers puts "SPn;" before each layer. */
    public static String body(List<SpClassPoint> layers, boolean withLayers) {
        StringBuilder sb = new StringBuilder();
        for (SpClassPoint layer : layers) {
            if (withLayers) {
                sb.append("SP").append(layer.getType()).append(';');
            }
            for (SpPoint p : layer.getPointList()) {
                sb.append('P').append(p.getPD()).append(p.getX()).append(',').append(p.getY()).append(';');
            }
        }
        return sb.toString();
    }

    /** "DSZ:n;XSR;IN;<body>@", n being the length after "DSZ:n;" less 3. */
    static String frame(String body) {
        String data = "XSR;IN;" + body + "@";
        return "DSZ:" + (data.length() - 3) + ";" + data;
    }
}
