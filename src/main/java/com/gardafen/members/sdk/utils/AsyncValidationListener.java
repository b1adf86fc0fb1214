package com.gardafen.members.sdk.utils;

/**
 * Follows the server-side validation of a form text field (FormTextFieldContainer). The task id
 * tells the checks of successive inputs apart.
 */
public interface AsyncValidationListener {

    /**
     * The text changed, so any earlier result no longer applies.
     */
    void onInputChanged();

    /**
     * A check of value started.
     */
    void onValidationStarted(long taskId, String value);

    /**
     * A check ended. A null errorMessage means the value passed.
     */
    void onValidationCompleted(long taskId, String errorMessage);
}
