package com.gardafen.members.sdk.controllers;

/**
 * Searchable list of drug allergies (screen "SearchAllergyModal"). It works like the medication
 * search but runs the EHR allergy search; the chosen result's "name" and "code" reach the
 * add-allergy screen.
 */
public final class SearchAllergyViewController extends SearchMedicationViewController {

    @Override
    protected String searchPath() {
        return "/ehr/allergy_search_v2";
    }

    @Override
    protected String resultsKey() {
        return "allergies";
    }
}
