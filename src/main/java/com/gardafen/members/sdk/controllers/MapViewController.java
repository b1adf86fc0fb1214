/*
 * Shows the "pharmacyMap" field as a Google map and turns the address strings given through
 * setAddressDictionary into geocoded markers, then fits the camera to them. drawMapData runs only
 * from the map-ready callback, so addresses set after that are not drawn. Tapping a marker that
 * has a title and a snippet opens an alert whose Okay button launches the location in the Google
 * Maps app. The map view gets the activity lifecycle forwarded to it, and the my-location layer is
 * switched off on stop and back on at start while permission is held.
 */
package com.gardafen.members.sdk.controllers;

import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.net.Uri;
import android.os.Bundle;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.gardafen.members.sdk.controllers.shared.BaseViewController;
import com.gardafen.members.sdk.data.Field;
import com.gardafen.members.sdk.data.Screen;
import com.gardafen.members.sdk.utils.LocationHandler;
import com.gardafen.members.sdk.views.ClickActionListener;
import com.gardafen.members.sdk.views.MapViewField;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * @suppress
 */
public final class MapViewController extends BaseViewController {

    /**
     * Stays null until onMapReady, which is why drawMapData, onStart and onStop check it.
     */
    GoogleMap googleMap;
    LatLng MAP_DEFAULT_LAT_LNG = new LatLng(40.748368, -73.985809); // mid town NY
    Field mapViewField;
    MapView mapView;
    /**
     * Used for the default camera and when exactly one marker is drawn.
     */
    int MAP_DEFAULT_ZOOM_LEVEL = 15;

    /**
     * Rebuilt from scratch on each drawMapData call.
     */
    ArrayList<Marker> mapMarkers;
    /**
     * Only the text before the first "(" of each entry is geocoded.
     */
    ArrayList<String> addressDictionary;

    public boolean isRecentData() {
        return false;
    }

    @Override
    public void setupScreenWithData(Screen screenData) {
        super.setupScreenWithData(screenData);

        // With no such field or no view, no map is set up and mapView stays null.
        this.mapViewField = Field.getFieldByName(screenData.fields, "pharmacyMap");

        if (this.mapViewField != null && this.mapViewField.view != null) {

            // get the map reference
            this.mapView = (MapViewField) mapViewField.view;

            // forward the lifecycle so the embedded map initializes and renders
            this.mapView.onCreate(null);
            this.mapView.onResume();

            this.mapView.getMapAsync(new OnMapReadyCallback() {
                @Override
                public void onMapReady(final GoogleMap gm) {

                    googleMap = gm;
                    googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);

                    // The my-location layer needs a granted location permission, so it is only
                    // enabled when the handler reports one.
                    if (LocationHandler.locationPermissionGranted(mainAct)) {
                        googleMap.setMyLocationEnabled(true);
                        googleMap.getUiSettings().setMyLocationButtonEnabled(true);
                    }

                    googleMap.setBuildingsEnabled(true);
                    googleMap.getUiSettings().setCompassEnabled(true);
                    // This default view stays only when no markers are drawn; drawMapData moves
                    // the camera when it adds one or more.
                    googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(MAP_DEFAULT_LAT_LNG, MAP_DEFAULT_ZOOM_LEVEL));

                    // load lazy data
                    drawMapData();

                    googleMap.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
                        @Override
                        public boolean onMarkerClick(Marker marker) {

                            String markerTitle = marker.getTitle();
                            String markerSnippit = marker.getSnippet();

                            // Returning true consumes the tap and skips the map's default marker
                            // behaviour; markers lacking a title or snippet keep it.
                            if (markerTitle != null && markerSnippit != null) {
                                didTapMarker(marker);
                                return true;
                            }

                            return false;
                        }
                    });
                }
            });

        }

    }


    /**
     * Example: a marker at 1.5, 2.5 titled "Main" gives "geo:1.5,2.5?q=1.5,2.5(Main)".
     */
    private void didTapMarker(final Marker marker) {
        // geo:<latitude>,<longitude>?q=<latitude>,<longitude>(Label+Name)

        final String myAddress = "geo:" + marker.getPosition().latitude + "," + marker.getPosition().longitude + "?q=" + marker.getPosition().latitude + "," + marker.getPosition().longitude + "(" + marker.getTitle() + ")";

        final Uri gmmIntentUri = Uri.parse(myAddress);
        final Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);

        // Pins the intent to the Google Maps app package rather than letting any geo handler open
        // it.
        mapIntent.setPackage("com.google.android.apps.maps");

        ArrayList<Field> fields = new ArrayList<>();
        String okBtnColor = screenData.barColor;

        // create button
        Field btnField = new Field();
        btnField.title = "Okay";
        btnField.color = okBtnColor;
        // The bar colour is used unless it is empty or white. Example: bar "white" with background
        // "clear" gives "lightBlue", and bar "" with background "navy" gives "navy".
        if (okBtnColor.isEmpty() || okBtnColor.equalsIgnoreCase("white")) {
            if (screenData.backgroundColor.equalsIgnoreCase("white") || screenData.backgroundColor.equalsIgnoreCase("clear")) {
                btnField.color = "lightBlue";
            } else {
                btnField.color = screenData.backgroundColor;
            }
        }
        btnField.image = "icn-ok";
        btnField.clickActionListener = new ClickActionListener() {
            @Override
            public void onFieldClicked(Field field) {
                // The alert is dismissed first so it does not remain when the user returns from
                // Maps.
                mainAct.dismissAlertView(true);
                mainAct.startActivity(mapIntent);
            }
        };

        fields.add(btnField);

        mainAct.showAlertView("Go to Maps", null, "You will be redirected to Google Maps", "Cancel", fields, false, null);

    }

    public void setAddressDictionary(ArrayList<String> addressDictionary) {
        this.addressDictionary = addressDictionary;
    }

    private void drawMapData() {

        // Skips when there are no addresses, no geocoder backend on the device, or no map yet.
        if (this.addressDictionary == null || this.addressDictionary.size() <= 0 || !Geocoder.isPresent() || this.googleMap == null) {
            return;
        }

        // Results are requested in English whatever the device locale.
        Geocoder coder = new Geocoder(this.activity, Locale.ENGLISH);
        List<Address> addresses = new ArrayList<>();

        for (String addressTmp : this.addressDictionary) {
            List<Address> outputList;

            try {

                if (addressTmp.length() > 0) {
                    // Example: "10 Oak St, Aurora (Main)" is sent as "10 Oak St, Aurora " with the
                    // trailing space.
                    String newAddress = addressTmp.substring(0, addressTmp.indexOf("("));

                    // Asks for at most one match, so each entry adds at most one marker.
                    outputList = coder.getFromLocationName(newAddress, 1);

                    if (outputList.size() > 0) {
                        Address address = outputList.get(0);

                        Bundle bundle = new Bundle();
                        // The queried text is kept in the extras so the snippet can show it
                        // instead of the geocoder's formatting.
                        bundle.putString("rawAddress", newAddress);

                        address.setExtras(bundle);

                        addresses.add(address);
                    }
                }

            } catch (IOException e) {
                // A lookup failure drops only that address; the loop continues with the rest.
                e.printStackTrace();
            }
        }

        // Clears earlier markers so a redraw does not duplicate them.
        this.googleMap.clear();
        this.mapMarkers = new ArrayList<>();

        for (Address address : addresses) {
            MarkerOptions newMarker = new MarkerOptions();

            newMarker.position(new LatLng(address.getLatitude(), address.getLongitude()));
            newMarker.title(address.getFeatureName());
            // Falls back to the feature name if the extras lack "rawAddress".
            newMarker.snippet(address.getExtras().getString("rawAddress", address.getFeatureName()));

            this.mapMarkers.add(googleMap.addMarker(newMarker));
        }

        // One marker is centred at the default zoom, since bounds of a single point give no useful
        // zoom; several are fitted with 10 px padding, and none leaves the camera alone.
        if (mapMarkers.size() == 1) {
            googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(mapMarkers.get(0).getPosition(), this.MAP_DEFAULT_ZOOM_LEVEL));
        } else if (mapMarkers.size() > 1) {
            // create bounds
            LatLngBounds.Builder builder = LatLngBounds.builder();

            for (int index = 0; index < mapMarkers.size(); index++) {
                builder.include(mapMarkers.get(index).getPosition());
            }

            // move camera to bounds
            googleMap.moveCamera(CameraUpdateFactory.newLatLngBounds(builder.build(), 10));
        }

    }

    @Override
    public void onStop() {
        super.onStop();

        // The permission is rechecked here because it can change while the screen is away.
        if (LocationHandler.locationPermissionGranted(this.mainAct)) {
            if (this.googleMap != null) {
                this.googleMap.setMyLocationEnabled(false);
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        if (LocationHandler.locationPermissionGranted(this.mainAct)) {
            if (this.googleMap != null) {
                this.googleMap.setMyLocationEnabled(true);
            }
        }
    }

    @Override
    public void onActivityResumed() {
        super.onActivityResumed();
        // MapView relies on its host to forward these lifecycle calls; without them it does not
        // resume, pause or free its resources.
        this.mapView.onResume();
    }

    @Override
    public void onActivityPaused() {
        super.onActivityPaused();
        this.mapView.onPause();
    }

    @Override
    public void onActivityDestroyed() {
        super.onActivityDestroyed();
        this.mapView.onDestroy();
    }

    @Override
    public void onActivityLowMemory() {
        super.onActivityLowMemory();
        this.mapView.onLowMemory();
    }

}
