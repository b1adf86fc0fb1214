/*
 * ActiveAndroid model for one screen's layout and settings, plus the static entry points that turn
 * a stored screen into a view controller. Column members are stored; fields, footer and hidden
 * fields, conditionals and child screens are filled in memory, and the db* methods read each of
 * them back from its table by a foreign-key column. Both loaders fetch the screen through
 * ApiInstance.data, ask the activity for the controller named by osController, and attach the
 * screen. loadScreenByIdentifier also merges a response JSON into the screen's data map and copies
 * url_request_data into the request params. The string constants name screen options.
 */
package com.gardafen.members.sdk.data;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.gardafen.members.sdk.ActivityBase;
import com.gardafen.members.sdk.ApiInstance;
import com.gardafen.members.sdk.api.URLRequest;
import com.gardafen.members.sdk.api.URLResponse;
import com.gardafen.members.sdk.controllers.shared.BaseViewController;
import com.gardafen.members.sdk.utils.JSON;
import com.gardafen.members.sdk.utils.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

@Table(name = "screens")
public final class Screen extends Model {

  /**
   * Key in the data map under which response JSON is stored or merged.
   */
  public static final String SCREEN_DATA_KEY = "screen_data";
  @Column(name = "identifier")
  public String identifier;
  @Column(name = "name")
  public String name;
  @Column(name = "title")
  public String title;
  @Column(name = "backgroundImage")
  public String backgroundImage;
  @Column(name = "backgroundColor")
  public String backgroundColor;
  @Column(name = "barColor")
  public String barColor;
  @Column(name = "timestamp")
  public long timestamp;
  @Column(name = "appVersion")
  public int appVersion;
  /**
   * A stored int column that has no connection to Object.hashCode(), which this class does not
   * override.
   */
  @Column(name = "hashCode")
  public int hashCode;
  @Column(name = "saveScreen")
  public boolean saveScreen;
  @Column(name = "osController")
  public String osController;
  @Column(name = "action")
  public Action action;
  /**
   * Screens with a parent are left in the database by DataManager.saveScreenToMemory.
   */
  @Column(name = "parentScreen")
  public Screen parentScreen;

  // Extra data
  @Column(name = "data")
  public byte[] dbData;
  /**
   * Runtime form of dbData; this class does not convert between the two.
   */
  public HashMap<String, Object> data = new HashMap<>();

  @Column(name = "progress")
  public int progress;

  public List<Field> fields = new ArrayList<>();
  public List<Field> footerFields = new ArrayList<>();
  public List<Field> hiddenFields = new ArrayList<>();

  public List<Conditional> conditionals = new ArrayList<>();

  public ArrayList<String> params = new ArrayList<>();

  /**
   * Stored string form of params; no conversion between the two is done here.
   */
  @Column(name = "params")
  public String dbParams = "";
  public List<Screen> childScreens = new ArrayList<>();

  /**
   * Both delegates are untyped runtime references and are never stored.
   */
  public Object delegate;
  public Object modalDelegate;

  public List<Field> dbFields() {
    return getMany(Field.class, "screen");
  }

  public List<Field> dbFooterFields() {
    return getMany(Field.class, "screenFooter");
  }

  public List<Field> dbHiddenFields() {
    return getMany(Field.class, "screenHiddenFields");
  }

  public List<Conditional> dbConditionals() {
    return getMany(Conditional.class, "screen");
  }

  public List<Screen> dbChildScreens() {
    return getMany(Screen.class, "parentScreen");
  }

  /**
   * Returns null if there is no screen with this name or the activity has no controller for its
   * osController; otherwise returns the controller with screenData set. The request and response
   * are left untouched.
   */
  public static BaseViewController loadScreenByName(ActivityBase activity, String name) {
    BaseViewController controller;
    Screen screen = ApiInstance.data.getScreenByName(name);
    if (screen == null) return null;
    controller = activity.getControllerForName(screen.osController);
    if (controller == null) {
      return null;
    } else {
      controller.screenData = screen;
    }
    return controller;
  }

  /**
   * Has the same null rules as loadScreenByName. The request and response replace the controller's
   * values only when they are not null.
   */
  public static BaseViewController loadScreenByIdentifier(
      ActivityBase activity,
      String identifier,
      URLRequest urlRequest,
      URLResponse urlResponse,
      JSONObject urlResponseJsonData) {
    BaseViewController controller;

    Screen screen = ApiInstance.data.getScreenByIdentifier(identifier);
    if (screen == null) {
      return null;
    }
    controller = activity.getControllerForName(screen.osController);
    if (controller == null) {
      return null;
    }

    if (urlRequest != null) controller.urlRequest = urlRequest;
    if (urlResponse != null) controller.urlResponse = urlResponse;

    if (urlResponseJsonData != null) {
      // merge the response data into existing screen data
      if (screen.data.containsKey(Screen.SCREEN_DATA_KEY)) {
        // The response is merged key by key into the JSONObject already stored there, and it wins
        // on duplicate keys. For example, {a:1,b:2} merged with {b:3,c:4} gives {a:1,b:3,c:4}. If
        // the stored value is not a JSONObject, the response is dropped.
        Object screenData = screen.data.get(Screen.SCREEN_DATA_KEY);
        if (screenData instanceof JSONObject) {
          JSONObject screenDataJson = (JSONObject) screenData;
          for (Iterator<String> iter = urlResponseJsonData.keys(); iter.hasNext(); ) {
            String key = iter.next();
            try {
              screenDataJson.put(key, urlResponseJsonData.get(key));
            } catch (Exception e) {
              // keys that fail to copy are skipped
            }
          }
          screen.data.put(Screen.SCREEN_DATA_KEY, screenDataJson);
        }
      } else {
        // With no existing entry, the response object itself is stored, so later merges write into
        // that same object.
        screen.data.put(Screen.SCREEN_DATA_KEY, urlResponseJsonData);
      }

      // parse url request data
      if (urlResponseJsonData.has("url_request_data")) {
        // String.valueOf lets the log show values that are not objects as well.
        String urlData = String.valueOf(urlResponseJsonData.opt("url_request_data"));
        Logger.TDLogI(
            Screen.class,
            " loadScreenByIdentifier, url_request_data: " + urlData);
        try {
          // Entries are added to controller.urlRequest.params and replace any with the same key. A
          // JSONException is logged and loading continues.
          JSONObject jo = urlResponseJsonData.optJSONObject("url_request_data");
          HashMap<String, Object> map = JSON.toMap(jo);
          controller.urlRequest.params.putAll(map);
        } catch (JSONException e) {
          String error = e.getMessage();
          Logger.TDLogE(
              Screen.class,
              " loadScreenByIdentifier, error processing url_request_data: " + error);
        }
      }
    }
    // Assigned after the merge, so the controller sees the merged data.
    controller.screenData = screen;

    return controller;
  }

  /**
   * Searches fields first and then footerFields, returning the first exact name match. Hidden
   * fields are not searched, and null is returned when no name matches.
   */
  public Field fieldForFieldName(String name) {
    Field field = null;
    for (Field f : fields) {
      if (f.name.equals(name)) {
        field = f;
        break;
      }
    }
    if (field == null) {
      for (Field f : footerFields) {
        if (f.name.equals(name)) {
          field = f;
          break;
        }
      }
    }
    return field;
  }

  // Screen Options
  public static final String TDScreenOptionNoMasking = "TDScreenOptionNoMasking";
  /**
   * Each option constant holds its own name as its string value.
   */
  public static final String TDScreenOptionStartNewFlow = "TDScreenOptionStartNewFlow";
  public static final String TDScreenOptionHasSensitiveData = "TDScreenOptionHasSensitiveData";
  public static final String TDScreenOptionActionDismiss = "TDScreenOptionActionDismiss";
  public static final String TDScreenOptionIncludeAppEntryParams =
      "TDScreenOptionIncludeAppEntryParams";
  public static final String TDScreenOptionRequestReview = "TDScreenOptionRequestReview";
  public static final String TDScreenOptionWaitForRefresh = "TDScreenOptionWaitForRefresh";
  public static final String TDScreenOptionPullToRefresh = "TDScreenOptionPullToRefresh";
  public static final String TDScreenOptionAutoRefresh = "TDScreenOptionAutoRefresh";
  public static final String TDScreenOptionDispatchAnalyticsData =
      "TDScreenOptionDispatchAnalyticsData";
  public static final String TDScreenOptionDontSendParams = "TDScreenOptionDontSendParams";
  public static final String TDScreenOptionIsCard = "TDScreenOptionIsCard";
  public static final String TDScreenOptionNoBar = "TDScreenOptionNoBar";
  public static final String TDScreenOptionClearSavedFieldValues =
      "TDScreenOptionClearSavedFieldValues";
  public static final String TDScreenOptionIsHome = "TDScreenOptionIsHome";
  public static final String TDScreenOptionSaveFieldValues = "TDScreenOptionSaveFieldValues";
  public static final String TDScreenOptionTrackAction = "TDScreenOptionTrackAction";
  public static final String TDScreenOptionKinsaAvailability =
      "TDScreenOptionKinsaAvailability";
  public static final String TDScreenOptionWhiteFooter = "TDScreenOptionWhiteFooter";
}
