/*
 * Integer request codes passed with permission, settings and activity requests so each result can
 * be matched to the request that produced it.
 */
package com.gardafen.members.sdk.utils;

public final class TDRequestCodes {
    public static final int PDF_PERMISSIONS_REQUEST_CODE		 = 67890;
    public static final int LOCATION_SETTINGS_REQUEST_CODE	= 357418;
    /**
     * Checked by TDCalendarUtility's permission callback, where any other code is treated as a
     * failure.
     */
    public static final int CALENDAR_REQUEST_CODE		= 908123;
    public static final int CARD_IO_REQUEST_CODE		= 67890;
    public static final int PHONE_PERMISSIONS_REQUEST_CODE			    = 34567;
    public static final int GPS_PERMISSIONS_REQUEST_CODE			    = 12345;
    public static final int STORAGE_PERMISSIONS_REQUEST_CODE = 45678;
    public static final int VIDEO_PERMISSIONS_REQUEST_CODE = 56789;
    public static final int CAMERA_PERMISSIONS_REQUEST_CODE = 23456;
}
