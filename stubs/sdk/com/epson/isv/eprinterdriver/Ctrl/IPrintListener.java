// Stand-in for the Epson print driver print listener: told of a job on the main thread; names each page file.
package com.epson.isv.eprinterdriver.Ctrl;

import com.epson.isv.eprinterdriver.Common.EpsStatus;

public interface IPrintListener {

    void onPrintBegin();

    void onPrintPause(int reason, int error, EpsStatus status);

    void onPrintResume();

    /** Returns the image file for the page (absolute path), or null for the temporary image path. */
    String onPageBegin(int page);

    /** Returns whether to go on with the next page. */
    boolean onPageFinished(int page);

    void onPrintFinished(int result);

    void onCleaningTime(int time);

    void onPrintAutoContinue();
}
