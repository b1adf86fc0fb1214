package com.gardafen.members.sdk.views;

import android.content.Context;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.CheckBox;
import android.widget.ImageView;

/**
 * Square check button of a check cell. The selected state is the checked state: the owning cell
 * shows the check image and calls setSelected(true) when checked, and clears both when unchecked.
 * Accessibility services see it as a check box.
 */
public final class CheckButtonImageView extends ImageView {

    public CheckButtonImageView(Context context) {
        super(context);
        setClickable(true);
        setFocusable(true);
    }

    @Override
    public CharSequence getAccessibilityClassName() {
        return CheckBox.class.getName();
    }

    @Override
    public void onInitializeAccessibilityNodeInfo(AccessibilityNodeInfo info) {
        super.onInitializeAccessibilityNodeInfo(info);
        info.setCheckable(true);
        info.setChecked(isSelected());
    }
}
