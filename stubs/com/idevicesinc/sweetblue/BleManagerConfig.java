/*
 * Stand-in for the SweetBlue library (not its code): the manager's settings and the scan filter
 * type. The stand-in uses bondFilter and bondRetryFilter; the other fields are only kept.
 */
package com.idevicesinc.sweetblue;

/**
 * Holds the manager's settings as plain public fields, and the scan filter type, whose Please
 * answer carries two flags: whether the device is acknowledged, and whether scanning stops after
 * it.
 */
public class BleManagerConfig {

    public boolean runOnMainThread;
    public BleScanApi scanApi;
    public boolean autoReconnectDeviceWhenBleTurnsBackOn;
    public boolean loggingEnabled;
    public boolean useGattRefresh;
    public boolean autoBondFixes;
    public boolean forceBondDialog;
    public BleDeviceConfig.BondFilter bondFilter;
    public BleNodeConfig.DefaultReconnectFilter reconnectFilter;
    public boolean autoEnableNotifiesOnReconnect;
    public BondRetryFilter bondRetryFilter;
    public boolean undiscoverDeviceWhenBleTurnsOff;

    /**
     * Decides which advertising devices a scan reports.
     */
    public interface ScanFilter {

        Please onEvent(ScanEvent e);

        class ScanEvent {
            private final String macAddress;
            private final String name;
            private final int advertisingFlags;

            ScanEvent(String macAddress, String name, int advertisingFlags) {
                this.macAddress = macAddress;
                this.name = name;
                this.advertisingFlags = advertisingFlags;
            }

            public String name_normalized() {
                return name.toLowerCase();
            }

            public String name_native() {
                return name;
            }

            public String macAddress() {
                return macAddress;
            }

            public int advertisingFlags() {
                return advertisingFlags;
            }
        }

        class Please {
            final boolean acknowledged;
            final boolean stopScanning;

            private Please(boolean acknowledged, boolean stopScanning) {
                this.acknowledged = acknowledged;
                this.stopScanning = stopScanning;
            }

            public static Please acknowledge() {
                return new Please(true, false);
            }

            public static Please ignore() {
                return new Please(false, false);
            }

            public static Please acknowledgeIf(boolean condition) {
                return new Please(condition, false);
            }

            /**
             * Ends the scan once this device is acknowledged.
             */
            public Please thenStopAllScanning() {
                return new Please(acknowledged, true);
            }
        }
    }
}
