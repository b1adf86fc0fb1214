package com.gardafen.members.sdk.controllers;

import com.gardafen.members.sdk.ApiInstance;
import com.gardafen.members.sdk.api.URLRequest;
import com.gardafen.members.sdk.controllers.shared.BaseViewController;
import com.gardafen.members.sdk.data.Action;
import com.gardafen.members.sdk.data.Field;
import com.gardafen.members.sdk.data.Screen;
import com.gardafen.members.sdk.utils.JSON;
import com.gardafen.members.sdk.utils.ModalDelegateAction;

import java.util.HashMap;

import org.json.JSONObject;

/**
 * List of providers to choose from for a visit. Rows come from the screen's list data as in
 * ListViewController, and choosing a row runs the screen's action with that provider as the
 * selected data. The list can be narrowed on the filter screen (FilterViewController), which this
 * controller opens with the current filters and which reports the new ones back; they are sent
 * as "selected_filters" and the list is fetched again through the screen's refresh action.
 */
public class ProviderListViewController extends ListViewController implements ModalDelegateAction {

    /** Filters chosen on the filter screen; empty when none are set. */
    private HashMap<String, Object> selectedFilters = new HashMap<>();

    @Override
    public void handleAction(Action action, Field field) {
        // The filter screen starts from the filters chosen last time.
        if (action.type != null && action.type.equals("modal_screen") && opensFilterScreen(action)) {
            try {
                if (action.data == null) {
                    action.data = new JSONObject();
                }
                action.data.put(FilterViewController.SELECTED_FILTERS_KEY, JSON.toJSON(selectedFilters));
            } catch (Exception ignored) {
            }
        }
        super.handleAction(action, field);
    }

    private static boolean opensFilterScreen(Action action) {
        Screen screen = ApiInstance.data.getScreenByIdentifier(action.value);
        return screen != null && FilterViewController.class.getSimpleName().equals(screen.osController);
    }

    /**
     * Called by the filter screen when it closes: with the chosen filters on save, with null on
     * reset. The list is then fetched again with the new filters.
     */
    @Override
    public void onModalDismissed(BaseViewController modalController, HashMap<String, Object> result) {
        selectedFilters = result != null ? result : new HashMap<String, Object>();
        refreshWasPulled(false);
    }

    @Override
    public void addParamsToUrlRequest(URLRequest urlRequest) {
        super.addParamsToUrlRequest(urlRequest);

        if (!selectedFilters.isEmpty()) {
            urlRequest.params.put("selected_filters", selectedFilters);
        }
    }
}
