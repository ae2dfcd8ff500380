package com.ixderex.data;

/**
 * One entry of a car list. name_en is null when the server has no English name.
 */
public class NewCarData {
    private int id;
    private String name;
    private String name_en;

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getName_en() {
        return name_en;
    }
}
