/*
 * ActiveAndroid model for one selectable option, linked to its owning Field through the field
 * column. dbLinks reads the Link rows whose fieldOption column points here; the view and the links
 * list are runtime state only and are not stored.
 */
package com.gardafen.members.sdk.data;

import android.view.View;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

import java.util.ArrayList;
import java.util.List;

@Table(name = "field_options")
public final class FieldOption extends Model {

  @Column(name = "name")
  public String name = "";

  @Column(name = "text")
  public String text = "";

  @Column(name = "value")
  public String value = "";

  @Column(name = "selected")
  public boolean selected;

  public View view;

  @Column(name = "field")
  public Field field;

  public List<Link> links = new ArrayList<>();

  public List<Link> dbLinks() {
    return getMany(Link.class, "fieldOption");
  }

}
