// Stand-in for the Epson print driver's page attribute: the paper size, paper type and quality codes of a job.
package com.epson.isv.eprinterdriver.Ctrl;

public class PageAttribute {
    private final int mediaSize;
    private final int mediaType;
    private final int quality;

    public PageAttribute(int mediaSize, int mediaType, int quality) {
        this.mediaSize = mediaSize;
        this.mediaType = mediaType;
        this.quality = quality;
    }
}
