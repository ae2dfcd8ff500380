// Stand-in for the Canon print SDK's printer status; the screens only pass it on, so it carries nothing.
package jp.co.canon.android.print.ij.sdk;

public class CanonPrinterStatus {

    CanonPrinterStatus() {
    }
}
