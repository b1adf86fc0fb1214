package com.gardafen.members.sdk.utils;

import android.content.Intent;

/**
 * Receives the next activity result of an ActivityBase (setActivityResultCallback). The activity
 * calls it once and then drops it.
 */
public interface ActivityResultCallback {

    void onActivityResult(int requestCode, int resultCode, Intent data);
}
