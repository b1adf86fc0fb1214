/*
 * Parses a field's header JSON into a title, a subtitle, a list of actions and a list of message
 * details. If field is null the constructor returns at once and every member stays null. Otherwise
 * it keeps the raw JSON and fills the lists through parseActions and parseMessageDetails, which
 * pass the field on to each MessageDetail. An entry that is not an object is logged and skipped,
 * so one bad entry does not stop the rest from being parsed.
 */
package com.gardafen.members.sdk.data;

import com.gardafen.members.sdk.utils.Logger;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class FieldData {
  public String headerSubtitle;
  public String headerTitle;
  public ArrayList<ConsultationAction> actions;
  public ArrayList<MessageDetail> details;
  public Field field;
  public JSONObject rawFieldData;

  /**
   * When field is not null, fieldDataSource must not be null, because its methods are called on it
   * directly.
   */
  public FieldData(JSONObject fieldDataSource, Field field) {
    // nothing is parsed without a field
    if (field == null) {
      return;
    }
    this.field = field;
    this.rawFieldData = fieldDataSource;
    // optString returns an empty string, not null, when a key is missing.
    this.headerSubtitle = fieldDataSource.optString("header_subtitle");
    this.headerTitle = fieldDataSource.optString("header_title");
    this.actions = parseActions(fieldDataSource.optJSONArray("header_action_fields"));
    this.details = parseMessageDetails(fieldDataSource.optJSONArray("header_details"));
  }

  public FieldData() {}

  /**
   * A null array gives an empty list. An element that is not an object is logged and skipped, so
   * [{...}, 5] gives a list with one action.
   */
  public ArrayList<ConsultationAction> parseActions(JSONArray actionsRaw) {
    ArrayList<ConsultationAction> actions = new ArrayList<>();

    if (actionsRaw == null) {
      return actions;
    }

    for (int i = 0; i < actionsRaw.length(); i++) {
      try {
        JSONObject jsonObject = actionsRaw.getJSONObject(i);
        // ConsultationAction catches its own parse errors, so an object with missing keys is still
        // added, but some of its members will be null.
        actions.add(new ConsultationAction(jsonObject));
      } catch (JSONException e) {
        Logger.TDLogE(this, "Failed to parse field data action.");
      }
    }

    return actions;
  }

  /**
   * Follows the same rules as parseActions. Each detail receives this instance's field, so this
   * method must not be called before the field has been set.
   */
  public ArrayList<MessageDetail> parseMessageDetails(JSONArray detailsRaw) {
    ArrayList<MessageDetail> details = new ArrayList<>();

    if (detailsRaw == null) {
      return details;
    }

    for (int i = 0; i < detailsRaw.length(); i++) {
      try {
        JSONObject jsonObject = detailsRaw.getJSONObject(i);
        details.add(new MessageDetail(jsonObject, field));
      } catch (JSONException e) {
        Logger.TDLogE(this, "Failed to parse message detail.");
      }
    }

    return details;
  }

  public JSONObject getRawFieldData() {
    return rawFieldData;
  }

  @Override
  public String toString() {
    return "FieldData{" +
            "field=" + field +
            ", headerSubtitle='" + headerSubtitle + '\'' +
            ", headerTitle='" + headerTitle + '\'' +
            ", actions=" + actions +
            ", details=" + details +
            '}';
  }

  /**
   * A non-static inner class, so each instance holds a reference to the FieldData that created it.
   */
  public class ConsultationAction {
    Action action;
    String name;
    String title;
    String leftImage;
    String textColor;
    JSONObject jsonObject;

    /**
     * name, title, textColor and action are required. The first one that is missing stops the
     * assignments that follow it. For example, with no "title", name is set but title, leftImage,
     * textColor and action stay null.
     */
    ConsultationAction(JSONObject data) {
      try {
        this.jsonObject = data;

        this.name = data.getString("name");
        this.title = data.getString("title");
        // leftImage is optional and becomes an empty string when it is absent.
        this.leftImage = data.optString("leftImage");
        this.textColor = data.getString("textColor");
        this.action = new Action(data.getJSONObject("action"));

      } catch (JSONException e) {
        Logger.TDLogE(this, "Failed to parse consultation action.");
      }
    }

    public Action getAction() {
      return action;
    }

    public String getName() {
      return name;
    }

    public String getTitle() {
      return title;
    }

    public String getLeftImage() {
      return leftImage;
    }

    public String getTextColor() {
      return textColor;
    }

    public JSONObject getJsonObject() {
      return jsonObject;
    }

    @Override
    public String toString() {
      return "ConsultationAction{" +
              "action=" + action +
              ", name='" + name + '\'' +
              ", title='" + title + '\'' +
              ", leftImage='" + leftImage + '\'' +
              ", textColor='" + textColor + '\'' +
              '}';
    }
  }
}
