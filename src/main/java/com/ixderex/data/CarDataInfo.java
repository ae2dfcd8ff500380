package com.ixderex.data;

import java.util.List;

/**
 * A car list reply (brands, years, types, series or subtypes): code 1 is success.
 */
public class CarDataInfo {
    private int code;
    private List<NewCarData> data;

    public int getCode() {
        return code;
    }

    public List<NewCarData> getData() {
        return data;
    }
}
