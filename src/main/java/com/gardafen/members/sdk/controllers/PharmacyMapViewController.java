package com.gardafen.members.sdk.controllers;

import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.gardafen.members.sdk.R;
import com.gardafen.members.sdk.controllers.shared.BaseViewController;
import com.gardafen.members.sdk.data.Field;
import com.gardafen.members.sdk.data.Pharmacy;
import com.gardafen.members.sdk.data.Screen;
import com.gardafen.members.sdk.data.rows.TableRowData;
import com.gardafen.members.sdk.utils.JSON;
import com.gardafen.members.sdk.utils.LocationHandler;
import com.gardafen.members.sdk.utils.Misc;
import com.gardafen.members.sdk.views.ClickActionListener;
import com.gardafen.members.sdk.views.DrawableLinearLayout;
import com.gardafen.members.sdk.views.MapViewField;
import com.gardafen.members.sdk.views.rows.TableRow;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * Results of a pharmacy search (screen "PharmacyMapScreen"): the pharmacies found, as a list and
 * as markers on the "pharmacyMap" field. The search screen hands over its results as Pharmacy
 * objects under "pharmacies_list_data", along with its request, response and delegate, so choosing
 * a pharmacy works as on the search screen: the row is selected and the screen's action sends it.
 * Tapping a marker shows that pharmacy under the map, built by the map detail screen (the first
 * child screen), whose select button chooses it.
 */
public final class PharmacyMapViewController extends PharmacySearchViewController {

    private static final int MAP_DEFAULT_ZOOM_LEVEL = 15;

    private MapView mapView;
    private GoogleMap googleMap;
    /** Panel with the pharmacy of the last tapped marker. */
    private DrawableLinearLayout detailContainer;

    @Override
    public void setupScreenWithData(Screen screen) {
        // The pharmacies must be in place before the list is built by the base setup.
        recentPharmacies.clear();
        Object listData = screen.data.get("pharmacies_list_data");
        if (listData instanceof ArrayList) {
            for (Object item : (ArrayList<?>) listData) {
                if (item instanceof Pharmacy) {
                    recentPharmacies.add((Pharmacy) item);
                }
            }
        }

        super.setupScreenWithData(screen);

        Field mapField = Field.getFieldByName(screen.fields, "pharmacyMap");
        // The map field has no view when Google Maps is not available.
        if (mapField != null && mapField.view instanceof MapViewField) {
            mapView = (MapViewField) mapField.view;

            // MapView needs its lifecycle forwarded by hand; the screen is built while the
            // activity is already running.
            mapView.onCreate(null);
            mapView.onResume();

            mapView.getMapAsync(new OnMapReadyCallback() {
                @Override
                public void onMapReady(GoogleMap gm) {
                    googleMap = gm;
                    googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);

                    // The my-location layer needs the location permission.
                    if (LocationHandler.locationPermissionGranted(mainAct)) {
                        googleMap.setMyLocationEnabled(true);
                        googleMap.getUiSettings().setMyLocationButtonEnabled(true);
                    }

                    drawPharmacies();

                    googleMap.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
                        @Override
                        public boolean onMarkerClick(Marker marker) {
                            Pharmacy pharmacy = pharmacyForMarker(marker);
                            // Returning true keeps the default info window from opening.
                            if (pharmacy != null) {
                                showPharmacyDetail(pharmacy);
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
     * The rows come from the handed-over pharmacies, not from the screen data.
     */
    @Override
    public void setDataRows() {
        preparePharmaciesList();
    }

    @Override
    public boolean hasMoreResults() {
        return recentPharmacies.size() > numberOfRows;
    }

    /**
     * The results' footer link, named by the screen data's footer_text as in
     * PharmacyListViewController, leads to entering a pharmacy by hand (onFooterButtonTapped).
     */
    @Override
    public String footerAddText() {
        Object footerObj = Misc.screenDataObject(screenData, "footer_text");
        return footerObj instanceof String ? (String) footerObj : "";
    }

    /** The results come from a finished search, so the footer shows at once. */
    @Override
    public void updateTableFooter() {
        tableFooterView.setVisibility(View.VISIBLE);
    }

    @Override
    public int totalCount() {
        return recentPharmacies.size();
    }

    /**
     * One marker per pharmacy with a known position (lat and lng stay -1 when the result had
     * none). The camera centers on a single marker or fits all of them.
     */
    private void drawPharmacies() {
        googleMap.clear();

        LatLngBounds.Builder builder = LatLngBounds.builder();
        LatLng lastPosition = null;
        int markerCount = 0;

        for (Pharmacy pharmacy : recentPharmacies) {
            pharmacy.marker = null;
            if (pharmacy.lat == -1 && pharmacy.lng == -1) {
                continue;
            }
            LatLng position = new LatLng(pharmacy.lat, pharmacy.lng);
            MarkerOptions markerOptions = new MarkerOptions()
                    .position(position)
                    .title(pharmacy.storeName)
                    .snippet(pharmacy.addressString.toString());
            pharmacy.marker = googleMap.addMarker(markerOptions);

            builder.include(position);
            lastPosition = position;
            markerCount++;
        }

        if (markerCount == 1) {
            googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(lastPosition, MAP_DEFAULT_ZOOM_LEVEL));
        } else if (markerCount > 1) {
            googleMap.moveCamera(CameraUpdateFactory.newLatLngBounds(builder.build(), 10));
        }
    }

    private Pharmacy pharmacyForMarker(Marker marker) {
        for (Pharmacy pharmacy : recentPharmacies) {
            if (marker.equals(pharmacy.marker)) {
                return pharmacy;
            }
        }
        return null;
    }

    /**
     * Shows the pharmacy in a panel under the map, built by the map detail screen (the first child
     * screen) with PharmacyMapDetailViewController; its select button chooses the pharmacy. A
     * later tap replaces the panel. Without a map detail screen the pharmacy is chosen directly.
     */
    private void showPharmacyDetail(final Pharmacy pharmacy) {
        BaseViewController controller = null;
        Screen detailScreen = null;
        if (!screenData.childScreens.isEmpty()) {
            detailScreen = screenData.childScreens.get(0);
            controller = activity.getControllerForName(detailScreen.osController);
        }

        if (!(controller instanceof PharmacyMapDetailViewController)) {
            selectPharmacy(pharmacy);
            return;
        }

        if (detailContainer != null && detailContainer.getParent() != null) {
            screenItemsContainer.removeView(detailContainer);
        }

        // The detail controller builds its views into a container of this screen, right under the
        // map.
        detailContainer = new DrawableLinearLayout(mainAct);
        detailContainer.setOrientation(LinearLayout.VERTICAL);
        detailContainer.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        int index = screenItemsContainer.indexOfChild(mapView);
        screenItemsContainer.addView(detailContainer, index + 1);

        PharmacyMapDetailViewController detailController = (PharmacyMapDetailViewController) controller;
        detailController.setNavigationController(navigationController, rootView);
        detailController.screenItemsContainer = detailContainer;
        detailScreen.data.put("pharmacy_data", pharmacy);
        detailController.setupScreenWithData(detailScreen);

        if (detailController.selectButton != null) {
            detailController.selectButton.getField().setOnActionListener(new ClickActionListener() {
                @Override
                public void onFieldClicked(Field field) {
                    selectPharmacy(pharmacy);
                }
            });
        }
    }

    /**
     * Chooses the pharmacy as if its row had been tapped. A pharmacy beyond the rows shown is
     * selected without its row.
     */
    private void selectPharmacy(Pharmacy pharmacy) {
        for (int i = 0; i < screenItemsContainer.getChildCount(); i++) {
            View view = screenItemsContainer.getChildAt(i);
            if (view instanceof TableRow) {
                Object tag = view.getTag(R.id.table_row_key);
                if (tag instanceof TableRowData && ((TableRowData) tag).rawData == pharmacy.rawData) {
                    onListRowClicked((TableRow) view);
                    return;
                }
            }
        }

        try {
            selectedData.clear();
            selectedData = JSON.toMap(pharmacy.rawData);
            screenData.action.data = new JSONObject();
            screenData.action.data.put("selectedData", pharmacy.rawData);
        } catch (Exception e) {
            return;
        }
        screenActionRequested();
    }

    @Override
    public void onStop() {
        super.onStop();
        // The my-location layer is off while the screen is stopped and on again in onStart.
        if (googleMap != null && LocationHandler.locationPermissionGranted(mainAct)) {
            googleMap.setMyLocationEnabled(false);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        if (googleMap != null && LocationHandler.locationPermissionGranted(mainAct)) {
            googleMap.setMyLocationEnabled(true);
        }
    }

    @Override
    public void onActivityResumed() {
        super.onActivityResumed();
        if (mapView != null) {
            mapView.onResume();
        }
    }

    @Override
    public void onActivityPaused() {
        super.onActivityPaused();
        if (mapView != null) {
            mapView.onPause();
        }
    }

    @Override
    public void onActivityDestroyed() {
        super.onActivityDestroyed();
        if (mapView != null) {
            mapView.onDestroy();
        }
    }

    @Override
    public void onActivityLowMemory() {
        super.onActivityLowMemory();
        if (mapView != null) {
            mapView.onLowMemory();
        }
    }
}
