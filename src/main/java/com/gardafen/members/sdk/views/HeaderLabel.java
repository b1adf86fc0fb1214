/*
 * TextView used as a section heading in forms: black text, the header font and horizontal margins
 * from resources. It reports no field and no value and ignores setFieldValue.
 * onConfigurationChanged reapplies the font and margins so resource-based sizes follow the new
 * configuration.
 */
package com.gardafen.members.sdk.views;

import android.content.Context;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.gardafen.members.sdk.R;
import com.gardafen.members.sdk.data.Field;
import com.gardafen.members.sdk.data.TDFont;
import com.gardafen.members.sdk.utils.FieldValueHandler;
import com.gardafen.members.sdk.utils.TDFonts;

public final class HeaderLabel extends TextView implements FieldValueHandler {

    private LinearLayout.LayoutParams layoutParams;

    public HeaderLabel(Context context){
        super(context);
        init();
    }

    private void init(){
        setTextColor(0xFF000000);
        setTextSize();
        layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        applyLayoutParams();
    }

    private void applyLayoutParams() {
        final int margin = getResources().getDimensionPixelSize(R.dimen.gardafen_general_horizontal_margin);
        layoutParams.setMargins(margin, 0, margin, 0);
        setLayoutParams(layoutParams);
    }

    private void setTextSize() {
        TDFont.setFont(this, TDFonts.fieldHeaderFont());
    }

    @Override
    public int getBottomMargin() {
        // Spacing below the header, read from resources on each call.
        return getResources().getDimensionPixelSize(R.dimen.gardafen_header_bottom_padding);
    }

    @Override
    public String getFieldValue() {
        return null;
    }

    @Override
    public void setFieldValue(Object newValue) {

    }

    @Override
    public Field getField() {
        return null;
    }

    @Override
    public void onConfigurationChanged() {
        setTextSize();
        applyLayoutParams();
    }

}
