package com.gardafen.members.sdk.data.geofencing;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

import java.util.ArrayList;
import java.util.List;

/**
 * A geofence campaign from the "campaigns" endpoint: its geofences and the notifications shown
 * when one of them is entered.
 */
@Table(name = "geo_campaigns")
public final class GeoCampaign extends Model {

    @Column(name = "name")
    public String name;

    // The server's last change of the campaign.
    @Column(name = "updated")
    public long updatedDate;

    // When the geofences of this campaign were last downloaded.
    @Column(name = "last_fetched")
    public long lastFetchedDate;

    @Column(name = "radius")
    public double radius;

    /**
     * In memory only. DbData fills them from dbNotifications and dbGeofences when it loads a
     * campaign, and saves them after the campaign.
     */
    public List<Notification> notifications = new ArrayList<>();

    public List<TDGeofence> geofences = new ArrayList<>();

    public GeoCampaign() {
        super();
    }

    public List<Notification> dbNotifications() {
        return getMany(Notification.class, "campaign");
    }

    public List<TDGeofence> dbGeofences() {
        return getMany(TDGeofence.class, "campaign");
    }
}
