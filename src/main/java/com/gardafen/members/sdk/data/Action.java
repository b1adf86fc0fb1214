package com.gardafen.members.sdk.data;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.gardafen.members.sdk.data.geofencing.Notification;

import org.json.JSONObject;

/**
 * Each row stores one action from server JSON. The JSON constructor fills type, value,
 * needsValidation, data and trackingKey; the relation columns stay unset.
 */
@Table(name = "actions")
public final class Action extends Model {

  @Column(name = "type")
  public String type;

  @Column(name = "value")
  public String value;

  @Column(name = "needsValidation")
  public boolean needsValidation;

  @Column(name = "data")
  public byte[] dbData;

  @Column(name = "notification")
  public Notification notification;

  @Column(name = "screen")
  public Screen screen;

  @Column(name = "field")
  public Field field;

  @Column(name = "trackingKey")
  public String trackingKey;

  public JSONObject data;

  public Action() {
  }

  /**
   * Define a new Action from injected data.
   *
   * @param data This data defines certain behavior this Action will perform.
   */
  public Action(JSONObject data) {
    // optString yields an empty string for a missing key, so type is never null after this
    // constructor, but it stays null after the no-arg one.
    this.type = data.optString("type");
    this.value = data.optString("value");
    this.needsValidation = data.optBoolean("needsValidation");
    // data is held only in memory. This constructor never touches the stored dbData bytes.
    this.data = data.optJSONObject("data");
    this.trackingKey = data.optString("trackingKey");
  }

  @Override
  public String toString() {
    return "Action{" +
            "type='" + type + '\'' +
            ", value='" + value + '\'' +
            '}';
  }

  /**
   * Check if the action needs to perform a network request.
   *
   * @return `true` if and only if the Action type is equal to "url" or "alert_url"
   */
  public boolean isNetworkAction() {
    // Requires type to be set, which only the JSON constructor guarantees.
    return type.equals("url") || type.equals("alert_url");
  }
}
