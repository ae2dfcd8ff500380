package com.ixderex.data;

import java.io.Serializable;
import java.util.List;

/**
 * The cars of one pick; it travels to the cutting screen as the extra "data".
 */
public class NewCarIndexData implements Serializable {
    private List<NewCarDataInfo> data;

    public List<NewCarDataInfo> getData() {
        return data;
    }
}
