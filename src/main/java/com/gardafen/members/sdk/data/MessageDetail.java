package com.gardafen.members.sdk.data;

import com.gardafen.members.sdk.utils.ScreenParser;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * One entry of a message header's "header_details": a small title over a value, with optional
 * links in the value. A full-line detail takes the whole width of the header; the others sit side
 * by side.
 */
public final class MessageDetail {

  public String title;

  public String value;

  public List<Link> links = new ArrayList<>();

  public boolean isFullLine;

  /**
   * Missing keys give empty text, no links and a side-by-side detail. The links point to the
   * header's field until the header view gives each detail its own.
   */
  public MessageDetail(JSONObject json, Field field) {
    this.title = json.optString("title");
    this.value = json.optString("value");
    ScreenParser.parseLinks(links, json.optJSONArray("links"), null, field);
    this.isFullLine = json.optBoolean("is_full_line");
  }

  public boolean isFullLine() {
    return isFullLine;
  }
}
