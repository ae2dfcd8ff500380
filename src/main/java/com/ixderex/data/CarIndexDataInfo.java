package com.ixderex.data;

/**
 * The car info reply: code 1 is success.
 */
public class CarIndexDataInfo {
    private int code;
    private NewCarIndexData data;

    public int getCode() {
        return code;
    }

    public NewCarIndexData getData() {
        return data;
    }
}
