package com.ixderex.data;

import java.io.Serializable;

/**
 * One car: its name, the address of its picture and the address of its plot template.
 */
public class NewCarDataInfo implements Serializable {
    private String name;
    private String qn_image;
    private String qn_plt;

    public String getName() {
        return name;
    }

    public String getQn_image() {
        return qn_image;
    }

    public String getQn_plt() {
        return qn_plt;
    }
}
