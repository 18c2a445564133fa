/*
 * Stand-in for the SweetBlue library (not its code): holds the bond filter type.
 */
package com.idevicesinc.sweetblue;

import java.util.Set;
import java.util.UUID;

public class BleDeviceConfig {

    /**
     * Asked on each device state change and each characteristic operation whether to bond.
     */
    public interface BondFilter {

        Please onEvent(StateChangeEvent e);

        Please onEvent(CharacteristicEvent e);

        class StateChangeEvent {
            private final Set<BleDeviceState> entered;

            StateChangeEvent(Set<BleDeviceState> entered) {
                this.entered = entered;
            }

            public boolean didEnter(BleDeviceState state) {
                return entered.contains(state);
            }
        }

        class CharacteristicEvent {
            private final UUID charUuid;

            CharacteristicEvent(UUID charUuid) {
                this.charUuid = charUuid;
            }

            public UUID charUuid() {
                return charUuid;
            }
        }

        class Please {
            final boolean bond;
            final BleDevice.BondListener listener;

            private Please(boolean bond, BleDevice.BondListener listener) {
                this.bond = bond;
                this.listener = listener;
            }

            public static Please doNothing() {
                return new Please(false, null);
            }

            public static Please bond(BleDevice.BondListener listener) {
                return new Please(true, listener);
            }
        }
    }
}
