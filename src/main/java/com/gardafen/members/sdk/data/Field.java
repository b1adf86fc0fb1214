/*
 * ActiveAndroid model for one element of a screen. Column members are stored directly, while
 * padding, params and data are parsed forms kept beside their stored versions dbPadding, dbParams
 * and dbData. A field is attached to a screen through one of three columns: screen, screenFooter
 * or screenHiddenFields. isFooter checks only screenFooter. Links and options are read from their
 * own tables by dbLinks and dbOptions. The view, listener, margin and addedToRoot are runtime
 * state only and are never stored.
 */
package com.gardafen.members.sdk.data;

import android.view.View;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.gardafen.members.sdk.views.ClickActionListener;
import com.gardafen.members.sdk.views.Padding;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

@Table(name = "fields")
public final class Field extends Model {
  public static final String FIELD_DATA_KEY = "field_data";

  // Define look feel
  @Column(name = "type")
  public String type = "";

  @Column(name = "name")
  public String name = "";

  @Column(name = "title")
  public String title = "";

  @Column(name = "text")
  public String text = "";

  @Column(name = "placeholder")
  public String placeholder = "";

  @Column(name = "textColor")
  public String textColor = "";

  @Column(name = "color")
  public String color = "";

  @Column(name = "image")
  public String image = "";

  /**
   * Runtime form of dbPadding; this class does not convert between the two.
   */
  public Padding padding = new Padding();

  @Column(name = "padding")
  public String dbPadding = "";

  public ArrayList<String> params = new ArrayList<>();

  @Column(name = "params")
  public String dbParams = "";

  @Column(name = "osController")
  public String osController = "";

  // Extra data
  @Column(name = "data")
  public byte[] dbData;

  // Description - Optional
  @Column(name = "accessibilityLabel")
  public String accessibilityLabel;

  // Relations
  @Column(name = "screen")
  public Screen screen;

  @Column(name = "screenFooter")
  public Screen screenFooter;

  @Column(name = "screenHiddenFields")
  public Screen screenHiddenFields;

  @Column(name = "action")
  public Action action;

  @Column(name = "conditional")
  public Conditional conditional;

  /**
   * Unlike links and options, this list has no initializer and is null until it is assigned.
   */
  public List<Field> fields;
  public List<Link> links = new ArrayList<>();
  public List<FieldOption> options = new ArrayList<>();

  public HashMap<String, Object> data = new HashMap<>();

  public int topMargin;
  public ClickActionListener clickActionListener;

  public View view;
  public boolean addedToRoot;

  /**
   * Returns the Link rows whose field column references this row.
   */
  public List<Link> dblinks() {
    return getMany(Link.class, "field");
  }

  public List<FieldOption> dbOptions() {
    return getMany(FieldOption.class, "field");
  }

  /**
   * Does a linear scan and returns the first field whose name equals the given name exactly, or
   * null if none matches. The list must not be null.
   */
  public static Field getFieldByName(List<Field> fields, String name) {
    for (Field field : fields) {
      if (field.name.equals(name)) return field;
    }
    return null;
  }

  public void setOnActionListener(ClickActionListener listener) {
    this.clickActionListener = listener;
  }

  public boolean isFooter() {
    return screenFooter != null;
  }

}
