/*
 * Builds an in-memory Screen tree from JSON. parseScreenJson fills the screen's attributes,
 * delegates to parseFields for body, footer and conditional fields, to parseAction,
 * parseConditionals, parseLinks and parseOptions, and recurses into childScreens with the new
 * screen as parent. Each built object gets back-references to its owner (screen, field, option or
 * conditional) so the graph can be walked both ways. Missing keys become empty strings, defaults
 * or nulls through the opt getters, and non-object array entries are skipped.
 * loadScreensFromAssets picks which asset files to parse, skipping ones already stored for the
 * version outside SDK mode, and returns the parsed roots.
 */
package com.gardafen.members.sdk.utils;

import android.content.Context;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.DatabaseHelper;
import com.activeandroid.query.Select;
import com.gardafen.members.sdk.ApiInstance;
import com.gardafen.members.sdk.data.Action;
import com.gardafen.members.sdk.data.Conditional;
import com.gardafen.members.sdk.data.Field;
import com.gardafen.members.sdk.data.FieldOption;
import com.gardafen.members.sdk.data.Link;
import com.gardafen.members.sdk.data.Screen;
import com.gardafen.members.sdk.views.Padding;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public final class ScreenParser {
    /**
     * Every screen in the tree, children included, gets the same version, its own hash and a
     * parse-time timestamp; nothing is saved here.
     */
    public static Screen parseScreenJson(final JSONObject currentScreenJSON, final Screen parent, int version) {
        Screen s = new Screen();
        s.parentScreen = parent;
        s.name = currentScreenJSON.optString("name");
        s.appVersion = version;
        s.hashCode = Misc.getScreenHash(currentScreenJSON);
        s.timestamp = System.currentTimeMillis();
        s.identifier = currentScreenJSON.optString("identifier");
        // An empty or missing identifier falls back to the name.
        if(s.identifier.isEmpty()) {
            s.identifier = s.name;
        }
        s.saveScreen = currentScreenJSON.optBoolean("saveScreen");
        s.title = currentScreenJSON.optString("title");
        JSONObject osControllerJSON = currentScreenJSON.optJSONObject("osController");
        // Only the iOS entry of osController is read.
        if(osControllerJSON != null) {
            s.osController = osControllerJSON.optString("iOS");
        }
        s.progress = currentScreenJSON.optInt("progress", 0);
        Object rawData =  currentScreenJSON.opt("data");
        // Any data value, whether object, array or scalar, is stored as-is under screen_data.
        if(rawData != null) {
            s.data.put("screen_data", rawData);
        }
        // The default covers a missing key; the check below also maps an explicit empty string to
        // white.
        s.backgroundColor = currentScreenJSON.optString("backgroundColor", "white");
        if(s.backgroundColor.isEmpty()) {
            s.backgroundColor = "white";
        }
        // params is one pipe-separated string, split into the screen's list.
        parseParams(currentScreenJSON.optString("params"), s.params);
        s.backgroundImage = currentScreenJSON.optString("backgroundImage");
        s.barColor = currentScreenJSON.optString("barColor");

        //parse fields
        parseFields(s.fields, currentScreenJSON.optJSONArray("fields"), false, s, null);
        parseFields(s.footerFields, currentScreenJSON.optJSONArray("footerFields"), true, s, null);

        //parse action
        s.action = parseAction(currentScreenJSON.optJSONObject("action"), null, s);

        //parse conditionals
        parseConditionals(s, currentScreenJSON.optJSONArray("conditionals"));

        //parse hidden fields
        JSONObject hiddenFields =  currentScreenJSON.optJSONObject("hiddenFields");
        if(hiddenFields != null) {
            try {
                // Numbers and booleans are kept as text. The cast fails on any other non-string
                // value. The catch then ends the loop, keeping the hidden fields added so far and
                // dropping the rest.
                for (Iterator<String> iter = hiddenFields.keys(); iter.hasNext(); ) {
                    String key = iter.next();
                    Field f = new Field();
                    f.name = key;
                    Object rawValue = hiddenFields.get(key);
                    f.text = rawValue instanceof Number || rawValue instanceof Boolean
                            ? String.valueOf(rawValue) : (String) JSON.fromJson(rawValue);
                    //using a simple screen refernce
                    f.screenHiddenFields = s;
                    s.hiddenFields.add(f);
                }
            } catch (Exception ignored) {}
        }


        JSONArray childScreens = currentScreenJSON.optJSONArray("childScreens");
        if (childScreens != null) {
            for (int j = 0; j < childScreens.length(); j++) {
                JSONObject child = childScreens.optJSONObject(j);
                if(child != null) {
                    // Recursion passes this screen as parent; non-object entries are skipped, and
                    // depth is bounded only by the JSON nesting.
                    Screen childScreen = parseScreenJson(child, s, version);
                    s.childScreens.add(childScreen);
                }
            }
        }
        return s;
    }

    /**
     * Each conditional gets its own field list; those fields carry the conditional and also point
     * to the screen as body fields.
     */
    private static void parseConditionals(Screen s, JSONArray conditionals) {
        if (conditionals != null && conditionals.length() != 0) {
            for (int i = 0; i < conditionals.length(); i++) {
                JSONObject conditional = conditionals.optJSONObject(i);
                if (conditional != null) {
                    Conditional c = new Conditional();
                    c.screen = s;
                    c.fieldName = conditional.optString("fieldName");
                    c.type = conditional.optString("type");
                    c.value = conditional.optString("value");
                    //parser conditional fields
                    parseFields(c.fields, conditional.optJSONArray("fields"), false, s, c);
                    s.conditionals.add(c);
                }
            }
        }
    }

    /**
     * Appends to fieldsList, leaving existing entries in place; a null or empty array does
     * nothing. Each field keeps a reference to the list holding it and has its links, options,
     * action and padding parsed in place.
     */
    public static void parseFields(List<Field> fieldsList, JSONArray fields, boolean isFooter, Screen s, Conditional c) {
        if (fields != null && fields.length() != 0) {
            for (int i = 0; i < fields.length(); i++) {
                JSONObject field = fields.optJSONObject(i);
                if (field != null) {
                    Field f = new Field();
                    f.conditional = c;
                    if (isFooter) {
                        f.screenFooter = s;
                    } else {
                        f.screen = s;
                    }
                    f.fields = fieldsList;
                    f.name = field.optString("name");
                    f.type = field.optString("type");
                    JSONObject osControllerJSON = field.optJSONObject("osController");
                    if(osControllerJSON != null) {
                        f.osController = osControllerJSON.optString("iOS");
                    }
                    f.title = field.optString("title");
                    f.color = field.optString("color");
                    f.textColor = field.optString("textColor");
                    f.image = field.optString("image");
                    //parse action
                    f.action = parseAction(field.optJSONObject("action"), f, null);
                    f.text = field.optString("text");
                    //accessibility
                    if (field.optJSONObject("accessibility") != null) {
                        f.accessibilityLabel = field.optJSONObject("accessibility").optString("label");
                    }
                    //params
                    parseParams(field.optString("params"), f.params);
                    //padding
                    f.dbPadding = field.optString("padding");
                    // dbPadding keeps the raw string; a Padding object is built only when it is
                    // non-empty, so padding stays unset otherwise.
                    if (!f.dbPadding.isEmpty()) {
                        f.padding = new Padding(f.dbPadding);
                    }
                    f.placeholder = field.optString("placeholder");
                    //parse links
                    parseLinks(f.links, field.optJSONArray("links"), null, f);
                    //parse options
                    parseOptions(f, field.optJSONArray("options"));
                    //parse data
                    Object rawData = field.opt("data");
                    if (rawData != null) {
                        f.data.put("field_data", rawData);
                    }
                    fieldsList.add(f);
                }
            }
        }
    }

    /**
     * For example a|b|c gives three params, a|b| gives two because split drops trailing empty
     * strings, and |a gives an empty first param. The early return keeps an empty string from
     * adding one empty param.
     */
    private static void parseParams(String params, ArrayList<String> paramsList) {
        if (params.isEmpty()) {
            return;
        }
        for (String paramStr : params.split("\\|")) {
            paramsList.add(paramStr);
        }
    }

    /**
     * A string entry becomes an option with only text; an object fills text, value, name, selected
     * and its links. Entries of other non-null types still add an option with only its field set,
     * and an entry that get cannot read is skipped by the catch.
     */
    private static void parseOptions(Field f, JSONArray options) {
        if (options == null) {
            return;
        }
        for (int i = 0; i < options.length(); i++) {
            try {
                Object rawOption = options.get(i);
                if (rawOption != null) {
                    FieldOption fo = new FieldOption();
                    fo.field = f;
                    if (rawOption instanceof String) {
                        fo.text = (String) rawOption;
                    } else if (rawOption instanceof JSONObject) {
                        JSONObject option = (JSONObject) rawOption;
                        fo.text = option.optString("text");
                        fo.value = option.optString("value");
                        fo.name = option.optString("name");
                        fo.selected = option.optBoolean("selected", false);
                        parseLinks(fo.links, option.optJSONArray("links"), fo, null);
                    }
                    f.options.add(fo);
                }
            } catch (Exception ignored) {}
        }
    }

    /**
     * Callers pass either an option or a field as owner; the other back-reference stays null.
     * Non-object entries are skipped.
     */
    public static void parseLinks(List<Link> linksList, JSONArray links, FieldOption fo, Field f) {
        if (links == null) {
            return;
        }
        for (int i = 0; i < links.length(); i++) {
            JSONObject link = links.optJSONObject(i);
            if (link != null) {
                Link l = new Link();
                l.fieldOption = fo;
                l.field = f;
                l.range = link.optString("range");
                l.string = link.optString("string");
                l.url = link.optString("url");
                linksList.add(l);
            }
        }
    }

    /**
     * Returns null for a missing action; otherwise callers set one of field or screen and leave
     * the other null, and needsValidation defaults to false.
     */
    private static Action parseAction(JSONObject action, Field f, Screen s) {
        if (action == null) {
            return null;
        }
        Action a = new Action();
        a.type = action.optString("type");
        a.value = action.optString("value");
        a.needsValidation = action.optBoolean("needsValidation", false);
        a.field = f;
        a.data = action.optJSONObject("data");
        a.screen = s;
        a.trackingKey = action.optString("trackingKey");
        return a;
    }

    /**
     * Outside SDK mode a file is parsed only if no Screen with its base name and this version
     * exists, checked inside one transaction; in SDK mode every file is parsed. The returned list
     * holds only screens that parsed and is not saved here.
     */
    public static List<Screen> loadScreensFromAssets(String[] screens, Context context, int version) {
        List<Screen> result = new ArrayList<>();
        //check if screens need to be parsed
        List<String> screensToParse = new ArrayList<>();
        if (!Misc.isSdk()) {
            ActiveAndroid.beginTransaction();
            try {
                for (String fileName : screens) {
                    String baseName = fileName.replace(".json", "");
                    // Strips .json and any directory part, so screens/home.json gives home. A file
                    // listed twice passes the check twice, since nothing is stored between checks.
                    String screenId = baseName.substring(baseName.lastIndexOf("/") + 1, baseName.length());
                    if (!new Select().from(Screen.class).where("name = ? AND appVersion = ?", screenId, version).exists()) {
                        screensToParse.add(fileName);
                    }
                }
                ActiveAndroid.setTransactionSuccessful();
            } finally {
                ActiveAndroid.endTransaction();
            }
        } else {
            //in SDK mode, all screens are parsed
            screensToParse.addAll(Arrays.asList(screens));
        }
        if (DatabaseHelper.upgradedFrom != -1) {
            //remove all users when upgrading from a db version below 4
            if (DatabaseHelper.upgradedFrom < 4) {
                ApiInstance.data.deleteUsers();
            }
        }
        //load new screens as needed
        for (String screenString : screensToParse) {
            Screen result3 = null;
            try {
                // A file that fails to load or parse is printed and left out, so the result can be
                // shorter than screensToParse.
                result3 = parseScreenJson(new JSONObject(Misc.loadFileFromAssets(context, screenString)), null, version);
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (result3 != null) {
                result.add(result3);
            }
        }
        return result;
    }
}
