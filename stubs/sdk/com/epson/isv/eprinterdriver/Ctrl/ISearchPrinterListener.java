// Stand-in for the Epson print driver's search listener: called on the main thread as a printer search goes.
package com.epson.isv.eprinterdriver.Ctrl;

import com.epson.isv.eprinterdriver.Common.EpsPrinter;

public interface ISearchPrinterListener {

    void onSearchBegin();

    void onFindPrinter(EpsPrinter printer);

    void onSearchFinished(int result);
}
