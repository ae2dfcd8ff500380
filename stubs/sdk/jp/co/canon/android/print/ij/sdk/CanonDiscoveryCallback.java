// Stand-in for the Canon print SDK's discovery callback: told of each printer found, then of the end of the search.
package jp.co.canon.android.print.ij.sdk;

public interface CanonDiscoveryCallback {

    void onFoundPrinter(CanonPrintDeviceBase printer);

    void onFinished(boolean found);
}
