package com.gardafen.members.sdk.views;

import com.gardafen.members.sdk.data.Field;

/**
 * Receives taps on a field's view. Views read field.clickActionListener at tap time, so it can
 * be set or replaced after the view was built; a null listener makes the tap do nothing.
 */
public interface ClickActionListener {

    /**
     * @param field the field whose view was tapped
     */
    void onFieldClicked(Field field);
}
