package com.gardafen.members.sdk.data.geofencing;

import com.activeandroid.Model;
import com.activeandroid.annotation.Table;

/**
 * A geofence currently registered for monitoring.
 */
@Table(name = "monitored_geofences")
public final class MonitoredGeofence extends Model {
}
