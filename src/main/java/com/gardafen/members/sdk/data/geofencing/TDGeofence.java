package com.gardafen.members.sdk.data.geofencing;

import android.support.annotation.NonNull;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

import java.util.HashMap;
import java.util.UUID;

/**
 * This class represents a single geofence object that exists in the database.
 */
@Table(name = "geofences")
public final class TDGeofence extends Model implements Comparable {

    /**
     * Only fields marked with Column are stored by ActiveAndroid. data, delay, transitionType and
     * distMiles exist in memory only and are lost on reload.
     */
    @Column(name = "name")
    public String name;

    @Column(name = "latitude")
    public double latitude;

    @Column(name = "longitude")
    public double longitude;

    @Column(name = "radius")
    public double radius;

    @Column(name = "data")
    public byte[] dbData;

    // Randomly generated identifier of this geofence.
    @Column(name = "geofence_id")
    public String id;


    // The campaign that the geofence was added to.
    @Column(name = "campaign")
    public GeoCampaign campaign;


    // Name of the notification tied to this geofence.
    @Column(name = "notification")
    public String notificationName;




    private HashMap<String, Object> data;


    public int delay;


    public int transitionType;

    /**
     * ActiveAndroid uses this no-argument constructor when loading rows, so id stays as stored and
     * is not regenerated.
     */
    public TDGeofence() {
        super();
        data = new HashMap<>();

    }

    /**
     * Each geofence built from fetched data gets a new random UUID, so refetching the same point
     * yields a different id.
     */
    public TDGeofence(GeoCampaign campaign, String name, double lat, double lon, double radius) {
        this();
        this.name = name;
        this.latitude = lat;
        this.longitude = lon;
        this.radius = radius;
        this.campaign = campaign;
        id  = UUID.randomUUID().toString();
    }

    /**
     * Replace the in-memory data of this geofence.
     */
    public void setDataDirect(HashMap<String, Object> data) {
        // The map is stored as passed and is not copied. dbData is separate and is not updated
        // here.
        this.data = data;
    }



    public float distMiles;

    /**
     * Orders by distMiles, smallest first. distMiles must be set before sorting.
     */
    @Override
    public int compareTo(@NonNull Object o) {
        return Float.compare(distMiles, ((TDGeofence)o).distMiles);
    }

    @Override
    public String toString() {
        // Prints as "lat:lon", for example "40.7:-74.0".
        return latitude +":" +longitude;
    }
}
