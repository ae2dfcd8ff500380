// Stand-in for the Epson print driver settings: the chosen printer and the next job's settings.
package com.epson.isv.eprinterdriver.Ctrl;

import com.epson.isv.eprinterdriver.Common.EpsPrinter;

/**
 * Singleton holding the chosen printer and the next job's settings; in this stub only the printer,
 * the page count and the image path are read back, by EPrintManager's print loop.
 */
public class EPSetting {
    private static EPSetting sInstance;

    private EpsPrinter selEpsPrinter;
    private PageAttribute selPageAttri;
    private int printDirection;
    private int colorMode;
    private int paperSource;
    private boolean borderless;
    private boolean duplexPrint;
    private int totalPages = 1;
    private String temporaryImageFilePath;

    public static synchronized EPSetting instance() {
        if (sInstance == null) {
            sInstance = new EPSetting();
        }
        return sInstance;
    }

    public void setSelEpsPrinter(EpsPrinter printer) {
        selEpsPrinter = printer;
    }

    EpsPrinter getSelEpsPrinter() {
        return selEpsPrinter;
    }

    public void setSelPageAttri(PageAttribute pageAttribute) {
        selPageAttri = pageAttribute;
    }

    public void setPrintDirection(int direction) {
        printDirection = direction;
    }

    public void setColorMode(int mode) {
        colorMode = mode;
    }

    public void setPaperSource(int source) {
        paperSource = source;
    }

    public void setBorderless(boolean borderless) {
        this.borderless = borderless;
    }

    public void setDuplexPrint(boolean duplex) {
        duplexPrint = duplex;
    }

    public void setTotalPages(int pages) {
        totalPages = pages;
    }

    public int getTotalPages() {
        return totalPages;
    }

    public void setTemporaryImageFilePath(String path) {
        temporaryImageFilePath = path;
    }

    String getTemporaryImageFilePath() {
        return temporaryImageFilePath;
    }
}
