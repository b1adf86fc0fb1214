/*
 * ActiveAndroid model for a link with a range, a string and a target url. It belongs to either a
 * Field or a FieldOption through the matching column; toString leaves out both owners.
 */
package com.gardafen.members.sdk.data;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

@Table(name = "links")
public final class Link extends Model {

  @Column(name = "range")
  public String range;

  @Column(name = "field")
  public Field field;

  @Column(name = "fieldOption")
  public FieldOption fieldOption;

  @Column(name = "string")
  public String string;

  @Column(name = "url")
  public String url;

  @Override
  public String toString() {
    return "Link{" +
            "range='" + range + '\'' +
            ", string='" + string + '\'' +
            ", url='" + url + '\'' +
            '}';
  }
}
