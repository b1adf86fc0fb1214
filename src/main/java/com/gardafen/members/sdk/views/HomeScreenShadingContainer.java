/*
 * FrameLayout whose setLayerType override does nothing, so every attempt to change its layer type
 * is ignored.
 */
package com.gardafen.members.sdk.views;

import android.content.Context;
import android.graphics.Paint;
import android.support.annotation.Nullable;
import android.widget.FrameLayout;

public final class HomeScreenShadingContainer extends FrameLayout {

    public HomeScreenShadingContainer(Context context) {
        super(context);
    }

    // layer type changes are ignored
    @Override
    public void setLayerType(int layerType, @Nullable Paint paint) {

    }

}
