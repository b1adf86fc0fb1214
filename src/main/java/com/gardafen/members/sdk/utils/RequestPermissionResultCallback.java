package com.gardafen.members.sdk.utils;

/**
 * Receives the result of the next runtime permission request of an ActivityBase
 * (setOnRequestPermissionResultCallback). The activity calls it once and then drops it.
 */
public interface RequestPermissionResultCallback {

    void onPermissionRequestResult(int requestCode, String[] permissions, int[] grantResults);
}
