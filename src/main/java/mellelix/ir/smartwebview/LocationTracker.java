/*
 * Takes one snapshot, during construction, of the newest last-known fix from the GPS and network
 * providers. It never requests updates, so the coordinates stay the same for the whole life of the
 * object.
 */
package mellelix.ir.smartwebview;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

/** The device's newest last-known location from the GPS and network providers. */
public class LocationTracker {
    private final LocationManager manager;
    private Location location;

    public LocationTracker(Context context) {
        manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (manager == null) return;
        for (String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
            try {
                Location last = manager.getLastKnownLocation(provider);
                // Keeps whichever fix is newer by time: a GPS fix at 10:00 and a network fix at
                // 10:05 leave the network one.
                if (last != null && (location == null || last.getTime() > location.getTime())) {
                    location = last;
                }
            } catch (SecurityException | IllegalArgumentException e) {
                // no permission for this provider, or the device lacks it
            }
        }
    }

    /**
     * Reports whether either provider is switched on, not whether a fix was found.
     */
    public boolean canGetLocation() {
        return manager != null && (manager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                || manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER));
    }

    public double getLatitude() {
        // With no fix, both coordinates read 0, which cannot be told apart from a real position at
        // 0, 0.
        return location != null ? location.getLatitude() : 0;
    }

    public double getLongitude() {
        return location != null ? location.getLongitude() : 0;
    }
}
