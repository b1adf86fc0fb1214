package com.gardafen.members.sdk.views;

/**
 * Receives the choice made in a text field's dropdown.
 */
public interface DropDownSelectedListener {

    /**
     * @param index position of the chosen entry in the dropdown
     */
    void onItemSelected(int index);
}
