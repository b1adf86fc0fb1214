package com.gardafen.members.sdk.data.geofencing;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.gardafen.members.sdk.data.Action;

import java.util.HashMap;

/**
 * A notification of a geofence campaign, shown when one of its geofences is entered and looked
 * up by name when the user opens it. Its action, when present, runs then.
 */
@Table(name = "notifications")
public final class Notification extends Model {

    @Column(name = "campaign")
    public GeoCampaign campaign;

    @Column(name = "name")
    public String name;

    @Column(name = "title")
    public String title;

    @Column(name = "message")
    public String message;

    @Column(name = "type")
    public String type;

    @Column(name = "delay")
    public int delay;

    @Column(name = "week_limit")
    public int weekLimit;

    @Column(name = "minimum_repeat_delay")
    public int minRepeatDelay;

    @Column(name = "title_dynamic")
    public String titleDynamic;

    @Column(name = "message_dynamic")
    public String messageDynamic;

    // Saved before the notification, so the row can reference it.
    @Column(name = "action")
    public Action action;

    @Column(name = "data")
    public byte[] dbData;

    private HashMap<String, Object> data;

    /**
     * ActiveAndroid uses this no-argument constructor when loading rows.
     */
    public Notification() {
        super();
        data = new HashMap<>();
    }

    public Notification(GeoCampaign campaign, String name, String title, String message, String type,
                        int delay, int weekLimit, int minRepeatDelay, String titleDynamic,
                        String messageDynamic) {
        this();
        this.campaign = campaign;
        this.name = name;
        this.title = title;
        this.message = message;
        this.type = type;
        this.delay = delay;
        this.weekLimit = weekLimit;
        this.minRepeatDelay = minRepeatDelay;
        this.titleDynamic = titleDynamic;
        this.messageDynamic = messageDynamic;
    }

    /**
     * Replace the in-memory data of this notification. dbData is not updated.
     */
    public void setData(HashMap<String, Object> data) {
        this.data = data;
    }
}
