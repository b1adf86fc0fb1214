/*
 * Fills the screen's fields from the "detail_data" object inside "screen_data" before the base
 * setup builds views from them. Each field is hidden unless the data holds a non-empty value under
 * the field's name.
 */
package com.gardafen.members.sdk.controllers;

import com.gardafen.members.sdk.controllers.shared.BaseViewController;
import com.gardafen.members.sdk.data.Field;
import com.gardafen.members.sdk.data.Link;
import com.gardafen.members.sdk.data.Screen;

import org.json.JSONObject;

public final class DetailViewController extends BaseViewController {

    @Override
    public void setupScreenWithData(Screen screen) {

        Object screenDataObject = screen.data.get("screen_data");

        if (screenDataObject != null && screenDataObject instanceof JSONObject) {

            JSONObject jsonObject = ((JSONObject) screenDataObject).optJSONObject("detail_data");

            if (jsonObject != null) {

                for (Field field : screen.fields) {

                    // The ignore flag is set first and removed only when a value is found, so a
                    // field whose key is missing or empty stays hidden.
                    field.params.add("TDFieldOptionIgnore");

                    String text = jsonObject.optString(field.name);

                    if (!text.isEmpty()) {

                        field.params.remove("TDFieldOptionIgnore");

                        // The value goes to text, image or title depending on the field type; a
                        // field of any other type is only unhidden.
                        if (field.type.equals("formTextLabel")) {

                            field.text = text;

                            if (field.params.contains("TDFieldOptionIsLink")) {

                                // Any existing links are replaced by a single link whose shown
                                // text and URL are both the value.
                                field.links.clear();

                                Link link = new Link();
                                link.string = text;
                                link.url = text;
                                link.field = field;

                                field.links.add(link);
                            }

                        } else if (field.type.equals("webImage")) {
                            field.image = text;
                        } else if (field.type.equals("text")) {
                            field.title = text;
                        }
                    }

                }
            }

        }

        // The parent runs last so that the views it builds reflect the values set above.
        super.setupScreenWithData(screen);
    }
}
