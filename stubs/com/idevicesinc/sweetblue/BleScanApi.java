/*
 * Stand-in for the SweetBlue library (not its code): the scan API choice. The stand-in scans
 * the same way whatever is chosen.
 */
package com.idevicesinc.sweetblue;

public enum BleScanApi {
    PRE_LOLLIPOP
}
