/*
 * Stand-in for the SweetBlue library (not its code): standard GATT UUIDs.
 */
package com.idevicesinc.sweetblue.utils;

import java.util.UUID;

public class Uuids {

    public static final UUID BATTERY_LEVEL = UUID.fromString("00002a19-0000-1000-8000-00805f9b34fb");
}
