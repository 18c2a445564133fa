/*
 * Holds the app's map-receive permission name as a compile-time string constant.
 */
package de.talrolor.haveltec.ilockit;

public final class Manifest {
    public static final class permission {
        public static final String MAPS_RECEIVE = "com.example.map.permission.MAPS_RECEIVE";
    }
}
