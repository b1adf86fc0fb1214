/*
 * Interface pairing a Field with an untyped readable and settable value, a bottom margin and a
 * configuration-change hook.
 */
package com.gardafen.members.sdk.utils;

import com.gardafen.members.sdk.data.Field;

public interface FieldValueHandler {

    Field getField();

    int getBottomMargin();

    Object getFieldValue();

    void setFieldValue(Object value);

    void onConfigurationChanged();
}
