// Stand-in for the OpenTok video service SDK, whose core no registry serves: the default renderer, a plain View that draws no video.
package com.opentok.android;

import android.content.Context;
import android.view.View;

import java.util.HashMap;
import java.util.Map;

final class ViewRenderer extends BaseVideoRenderer {

    private final View view;
    final Map<String, String> styles = new HashMap<>();

    ViewRenderer(Context context) {
        view = new View(context);
    }

    @Override
    public void onFrame(Frame frame) {
        // no video is drawn
    }

    @Override
    public void setStyle(String key, String value) {
        styles.put(key, value);
    }

    @Override
    public void onVideoPropertiesChanged(boolean videoEnabled) {
    }

    @Override
    public View getView() {
        return view;
    }

    @Override
    public void onPause() {
    }

    @Override
    public void onResume() {
    }
}
