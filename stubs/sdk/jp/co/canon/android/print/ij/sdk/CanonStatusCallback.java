// Stand-in for the Canon print SDK's status callback: receives a printer's status.
package jp.co.canon.android.print.ij.sdk;

public interface CanonStatusCallback {

    void onGotStatus(CanonPrinterStatus status);
}
