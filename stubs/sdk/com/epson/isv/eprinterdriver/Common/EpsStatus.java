// Stand-in for the Epson print driver's printer status; the screen only receives it, so it carries nothing.
package com.epson.isv.eprinterdriver.Common;

public class EpsStatus {
}
