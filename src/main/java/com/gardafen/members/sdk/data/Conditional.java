/*
 * ActiveAndroid model for the conditionals table, tied to a screen by its screen column. The
 * fields list is filled in memory; dbFields reads the Field rows whose conditional column points
 * at this row.
 */
package com.gardafen.members.sdk.data;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

import java.util.ArrayList;
import java.util.List;

@Table(name = "conditionals")
public final class Conditional extends Model {

  @Column(name = "type")
  public String type;

  @Column(name = "fieldName")
  public String fieldName;

  public List<Field> fields = new ArrayList<>();

  @Column(name = "value")
  public String value;

  @Column(name = "screen")
  public Screen screen;

  public List<Field> dbFields() {
    return getMany(Field.class, "conditional");
  }

}
