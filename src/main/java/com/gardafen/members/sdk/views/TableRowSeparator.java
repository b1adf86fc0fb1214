package com.gardafen.members.sdk.views;

import android.content.Context;
import android.view.View;

/**
 * Thin line between list rows. ListViewController colors and sizes it, and clearTable finds the
 * separators to remove by this type.
 */
public final class TableRowSeparator extends View {

    public TableRowSeparator(Context context) {
        super(context);
        // A line carries no information for screen readers.
        setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
    }
}
