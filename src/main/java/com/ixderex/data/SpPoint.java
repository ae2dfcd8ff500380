package com.ixderex.data;

/**
 * One plot point in 1/40 mm. getPD() is 'U' for pen up (move) and 'D' for pen down (cut).
 */
public class SpPoint {
    private char pd;
    private int x;
    private int y;

    public SpPoint(char pd, int x, int y) {
        this.pd = pd;
        this.x = x;
        this.y = y;
    }

    public char getPD() {
        return pd;
    }

    public int getX() {
        return x;
    }

    public void setX(int x) {
        this.x = x;
    }

    public int getY() {
        return y;
    }

    public void setY(int y) {
        this.y = y;
    }
}
