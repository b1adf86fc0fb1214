package com.gardafen.members.sdk.data.geofencing;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

/**
 * A geofence currently registered for monitoring, identified by the id of its TDGeofence.
 */
@Table(name = "monitored_geofences")
public final class MonitoredGeofence extends Model {

    @Column(name = "geofence_id")
    public String geofenceId;
}
