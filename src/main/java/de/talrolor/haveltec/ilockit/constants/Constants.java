/*
 * GATT UUIDs of the lock: its services and the characteristics that the BLE manager reads, writes
 * and subscribes to. The values are this project's own choice (one base UUID with a counter).
 */
package de.talrolor.haveltec.ilockit.constants;

import java.util.UUID;

/**
 * Holds only static UUID constants. A characteristic is found by its UUID within its service, so
 * the lock's GATT table must declare these same values.
 */
public class Constants {

    // Services
    public static final UUID SERVICE = UUID.fromString("5e7a0001-1c2b-4d3e-8f4a-6b5c7d8e9f00");
    /**
     * No characteristic constant in this class belongs to AUTH_SERVICE.
     */
    public static final UUID AUTH_SERVICE = UUID.fromString("5e7a0002-1c2b-4d3e-8f4a-6b5c7d8e9f00");
    public static final UUID KEY_FOB_SERVICE = UUID.fromString("5e7a0003-1c2b-4d3e-8f4a-6b5c7d8e9f00");

    // Characteristics of SERVICE
    public static final UUID LOCKSTATE = UUID.fromString("5e7a0010-1c2b-4d3e-8f4a-6b5c7d8e9f00");
    /**
     * The characteristics in this group are looked up under SERVICE. The tests' play and
     * one-argument received helpers pair them with it.
     */
    public static final UUID CONTROLL = UUID.fromString("5e7a0011-1c2b-4d3e-8f4a-6b5c7d8e9f00");
    public static final UUID OTHERS = UUID.fromString("5e7a0012-1c2b-4d3e-8f4a-6b5c7d8e9f00");
    public static final UUID ALARM = UUID.fromString("5e7a0013-1c2b-4d3e-8f4a-6b5c7d8e9f00");
    public static final UUID ALARM_CONFIG = UUID.fromString("5e7a0014-1c2b-4d3e-8f4a-6b5c7d8e9f00");
    public static final UUID ALARM_TIME = UUID.fromString("5e7a0015-1c2b-4d3e-8f4a-6b5c7d8e9f00");
    public static final UUID AUTO_OPEN_CLOSE = UUID.fromString("5e7a0016-1c2b-4d3e-8f4a-6b5c7d8e9f00");
    public static final UUID DISTANCE_OPEN = UUID.fromString("5e7a0017-1c2b-4d3e-8f4a-6b5c7d8e9f00");
    public static final UUID DISTANCE_CLOSE = UUID.fromString("5e7a0018-1c2b-4d3e-8f4a-6b5c7d8e9f00");
    public static final UUID TON = UUID.fromString("5e7a0019-1c2b-4d3e-8f4a-6b5c7d8e9f00");
    public static final UUID FIRMWARE_VERSION = UUID.fromString("5e7a001a-1c2b-4d3e-8f4a-6b5c7d8e9f00");
    public static final UUID PERSONAL_CODE = UUID.fromString("5e7a001b-1c2b-4d3e-8f4a-6b5c7d8e9f00");
    public static final UUID SHARE_CODE = UUID.fromString("5e7a001c-1c2b-4d3e-8f4a-6b5c7d8e9f00");

    // Characteristics of KEY_FOB_SERVICE
    public static final UUID KEY_FOB_AUTO_MODE = UUID.fromString("5e7a0020-1c2b-4d3e-8f4a-6b5c7d8e9f00");
    /**
     * These must be paired with KEY_FOB_SERVICE, not SERVICE. The one-argument received helper in
     * the tests always uses SERVICE, so reading these needs the two-argument form.
     */
    public static final UUID KEY_FOB_RECONNECT_INTERVAL = UUID.fromString("5e7a0021-1c2b-4d3e-8f4a-6b5c7d8e9f00");
    public static final UUID KEY_FOB_PLUS_SERIE_FW = UUID.fromString("5e7a0022-1c2b-4d3e-8f4a-6b5c7d8e9f00");
}
