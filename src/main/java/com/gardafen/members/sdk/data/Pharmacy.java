/*
 * In-memory holder for one pharmacy's details; it is not an ActiveAndroid model. String members
 * start empty rather than null, so they can be read without null checks.
 */
package com.gardafen.members.sdk.data;

import android.text.SpannableStringBuilder;

import com.google.android.gms.maps.model.Marker;

import org.json.JSONObject;

public final class Pharmacy {

    public String storeName = "";
    public String addressLine1 = "";
    public String addressLine2 = "";
    public String addressStringRaw = "";
    public SpannableStringBuilder addressString = new SpannableStringBuilder();
    public String city = "";
    public String state = "";
    public String zip = "";
    public String primaryPhone = "";
    public String formattedPhoneNumber = "";
    public String formattedFaxNumber = "";
    public boolean is24hr;
    public String ncpdp_id = "";
    public String pharmacy_id = "";
    public String distance = "";
    /**
     * Both coordinates start at -1 rather than 0 until they are assigned.
     */
    public double lat = -1;
    public double lng = -1;
    public String isBranded = "";
    /**
     * Map marker from the Google Maps library.
     */
    public Marker marker;
    public JSONObject rawData;
}
