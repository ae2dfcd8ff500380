// Stand-in for the Canon print SDK's print callback: told on the main thread how a job and its printer are doing.
package jp.co.canon.android.print.ij.sdk;

public interface CanonPrintCallback {

    void onChangedJobStatus(CanonPrintJob job);

    void onChangedPrinterStatus(CanonPrintJob job, CanonPrinterStatus status);
}
