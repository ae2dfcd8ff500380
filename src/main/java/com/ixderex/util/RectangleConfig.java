package com.ixderex.util;

/**
 * One closed rounded rectangle as plot text (1/40 mm): length along X, width along Y, lower left
 * corner of the outline at (0, 0), corners of the given radius drawn with arcSegments steps each.
 */
public class RectangleConfig {
    private final double radius;
    private final int arcSegments;
    private final double length;
    private final double width;

    public RectangleConfig(double radiusMm, int arcSegments, double lengthMm, double widthMm) {
        this.radius = radiusMm * 40;
        this.arcSegments = arcSegments;
        this.length = lengthMm * 40;
        this.width = widthMm * 40;
    }

    public String blist() {
        // Corner centres counter-clockwise from the lower right; each arc turns 90 degrees.
        double[][] centres = {{length - radius, radius}, {length - radius, width - radius},
                {radius, width - radius}, {radius, radius}};
        StringBuilder sb = new StringBuilder();
        String first = null, last = null;
        for (int c = 0; c < 4; c++) {
            for (int k = 0; k <= arcSegments; k++) {
                double a = Math.toRadians(-90 + 90 * c + 90.0 * k / arcSegments);
                String xy = Math.round(centres[c][0] + radius * Math.cos(a)) + ","
                        + Math.round(centres[c][1] + radius * Math.sin(a));
                if (first == null) {
                    first = xy;
                    sb.append("PU").append(xy).append(';');
                } else if (!xy.equals(last)) {
                    sb.append("PD").append(xy).append(';');
                }
                last = xy;
            }
        }
        sb.append("PD").append(first).append(';');
        return sb.toString();
    }
}
