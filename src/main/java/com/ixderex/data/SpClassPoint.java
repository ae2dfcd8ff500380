package com.ixderex.data;

import java.util.ArrayList;
import java.util.List;

/**
 * One layer (part) of a plot file: the points after one SPn command. getType() is the pen number n.
 */
public class SpClassPoint {
    private int type;
    private boolean select = false;
    private List<SpPoint> pointList = new ArrayList<>();

    public SpClassPoint(int type) {
        this.type = type;
    }

    public int getType() {
        return type;
    }

    public boolean getSelect() {
        return select;
    }

    public void setSelect(boolean select) {
        this.select = select;
    }

    /** The live list; transforms change these points in place. */
    public List<SpPoint> getPointList() {
        return pointList;
    }
}
