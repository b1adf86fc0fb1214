/*
 * Holds an image string, a title and a uuid, all set together by the single constructor.
 */
package com.gardafen.members.sdk.data;

public final class Photo {

  public String image;
  public String title;
  public String uuid;

  public Photo(String image, String title, String uuid) {
    this.image = image;
    this.title = title;
    this.uuid = uuid;
  }
}
