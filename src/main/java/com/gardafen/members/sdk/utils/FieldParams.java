/*
 * Holds string constants used as option keys, all public static final and so compile-time
 * constants. Two carry the TDScreenOption prefix and the rest the TDFieldOption prefix; most
 * values repeat the constant's own name.
 */
package com.gardafen.members.sdk.utils;

/**
 * Only static constants, with no instance state.
 */
public final class FieldParams {

    /**
     * Screen-level keys, kept apart from the per-field keys below by their prefix. Callers compile
     * these values into their own code, so changing a value here means rebuilding those callers.
     */
    public static final String TDScreenOptionIsTopCard = "TDScreenOptionIsTopCard";
    public static final String TDScreenOptionStickyFooter = "TDScreenOptionStickyFooter";


    /**
     * Field keys are listed in character-code order of their names, uppercase before lowercase, so
     * AutoScroll comes before Autocomplete. Keeping that order makes a duplicate name easy to spot
     * when adding a key.
     */
    public static final String TDFieldOptionAdjustIcon = "TDFieldOptionAdjustIcon";
    public static final String TDFieldOptionAllowMoreImages = "TDFieldOptionAllowMoreImages";
    public static final String TDFieldOptionAsyncValidation = "TDFieldOptionAsyncValidation";
    public static final String TDFieldOptionAutoCorrectNone = "TDFieldOptionAutoCorrectNone";
    public static final String TDFieldOptionAutoScroll = "TDFieldOptionAutoScroll";
    public static final String TDFieldOptionAutocomplete = "TDFieldOptionAutocomplete";
    public static final String TDFieldOptionAvoidSavingFieldValue = "TDFieldOptionAvoidSavingFieldValue";
    public static final String TDFieldOptionBold = "TDFieldOptionBold";
    public static final String TDFieldOptionButtonCall = "TDFieldOptionButtonCall";
    public static final String TDFieldOptionButtonFax = "TDFieldOptionButtonFax";
    public static final String TDFieldOptionCalendarPicker = "TDFieldOptionCalendarPicker";
    public static final String TDFieldOptionCapitalizeCharacters = "TDFieldOptionCapitalizeCharacters";
    public static final String TDFieldOptionCapitalizeNone = "TDFieldOptionCapitalizeNone";
    public static final String TDFieldOptionCapitalizeWords = "";
    /**
     * Center, Left, Right and TextAlignCenter are independent keys; nothing in this class stops
     * more than one being used together.
     */
    public static final String TDFieldOptionCenter = "TDFieldOptionCenter";
    public static final String TDFieldOptionConvertBool = "TDFieldOptionConvertBool";
    public static final String TDFieldOptionConvertFullDate = "TDFieldOptionConvertFullDate";
    public static final String TDFieldOptionConvertState = "TDFieldOptionConvertState";
    public static final String TDFieldOptionCreditCard = "TDFieldOptionCreditCard";
    public static final String TDFieldOptionDateOfBirth = "TDFieldOptionDateOfBirth";
    public static final String TDFieldOptionDatePicker = "TDFieldOptionDatePicker";
    public static final String TDFieldOptionDateRangeValidation = "TDFieldOptionDateRangeValidation";
    public static final String TDFieldOptionDefaultEmpty = "TDFieldOptionDefaultEmpty";
    public static final String TDFieldOptionDismissOnAction = "TDFieldOptionDismissOnAction";
    public static final String TDFieldOptionDropdownConditional = "TDFieldOptionDropdownConditional";
    public static final String TDFieldOptionDropdownConditionalSwitch = "TDFieldOptionDropdownConditionalSwitch";
    public static final String TDFieldOptionDropdownFirst = "TDFieldOptionDropdownFirst";
    public static final String TDFieldOptionEdgeToEdge = "TDFieldOptionEdgeToEdge";
    public static final String TDFieldOptionEmail = "TDFieldOptionEmail";
    public static final String TDFieldOptionFirstResponder = "TDFieldOptionFirstResponder";
    /**
     * The Font keys, down to FontRegular, form one family that differs only by suffix.
     */
    public static final String TDFieldOptionFontButton = "TDFieldOptionFontButton";
    public static final String TDFieldOptionFontDefault = "TDFieldOptionFontDefault";
    public static final String TDFieldOptionFontFormInput = "TDFieldOptionFontFormInput";
    public static final String TDFieldOptionFontHeader = "TDFieldOptionFontHeader";
    public static final String TDFieldOptionFontLink = "TDFieldOptionFontLink";
    public static final String TDFieldOptionFontMediumHeader = "TDFieldOptionFontMediumHeader";
    public static final String TDFieldOptionFontPharmacy = "TDFieldOptionFontPharmacy";
    public static final String TDFieldOptionFontRegular = "TDFieldOptionFontRegular";
    public static final String TDFieldOptionHTML = "TDFieldOptionHTML";
    /**
     * HalfSize, ThirdSize and TwoThirdsSize are separate keys with no link between them here.
     */
    public static final String TDFieldOptionHalfSize = "TDFieldOptionHalfSize";
    public static final String TDFieldOptionHasBottomDivider = "TDFieldOptionHasBottomDivider";
    public static final String TDFieldOptionHideTitle = "TDFieldOptionHideTitle";
    public static final String TDFieldOptionIgnore = "TDFieldOptionIgnore";
    public static final String TDFieldOptionIncludesOptions = "TDFieldOptionIncludesOptions";
    public static final String TDFieldOptionIndent = "TDFieldOptionIndent";
    public static final String TDFieldOptionIsAgreement = "TDFieldOptionIsAgreement";
    public static final String TDFieldOptionIsAllergy = "TDFieldOptionIsAllergy";
    public static final String TDFieldOptionIsCircleShape = "TDFieldOptionIsCircleShape";
    public static final String TDFieldOptionIsFamilyHistory = "TDFieldOptionIsFamilyHistory";
    /**
     * The Is keys, down to IsTreatment, share a prefix but carry no grouping beyond their names.
     */
    public static final String TDFieldOptionIsInactive = "TDFieldOptionIsInactive";
    public static final String TDFieldOptionIsLast = "TDFieldOptionIsLast";
    public static final String TDFieldOptionIsLink = "TDFieldOptionIsLink";
    public static final String TDFieldOptionIsMedicine = "TDFieldOptionIsMedicine";
    public static final String TDFieldOptionIsOptional = "TDFieldOptionIsOptional";
    public static final String TDFieldOptionIsPublicUrl = "TDFieldOptionIsPublicUrl";
    public static final String TDFieldOptionIsTreatment = "TDFieldOptionIsTreatment";
    public static final String TDFieldOptionKeyboardEmail = "TDFieldOptionKeyboardEmail";
    public static final String TDFieldOptionLeft = "TDFieldOptionLeft";
    public static final String TDFieldOptionLocked = "TDFieldOptionLocked";
    public static final String TDFieldOptionMarkdown = "TDFieldOptionMarkdown";
    public static final String TDFieldOptionMonth = "TDFieldOptionMonth";
    public static final String TDFieldOptionNativeAutofill = "TDFieldOptionNativeAutofill";
    public static final String TDFieldOptionNeedsDarkHighlight = "TDFieldOptionNeedsDarkHighlight";
    public static final String TDFieldOptionNewMessageIndicator = "TDFieldOptionNewMessageIndicator";
    public static final String TDFieldOptionNextAvailable = "TDFieldOptionNextAvailable";
    public static final String TDFieldOptionNoImage = "TDFieldOptionNoImage";
    public static final String TDFieldOptionNumber = "TDFieldOptionNumber";
    public static final String TDFieldOptionPassword = "TDFieldOptionPassword";
    public static final String TDFieldOptionPhoneNumber = "TDFieldOptionPhoneNumber";
    public static final String TDFieldOptionReadRequired = "TDFieldOptionReadRequired";
    public static final String TDFieldOptionRegexValidation = "TDFieldOptionRegexValidation";
    public static final String TDFieldOptionReturnArray = "TDFieldOptionReturnArray";
    public static final String TDFieldOptionReturnFullBool = "TDFieldOptionReturnFullBool";
    public static final String TDFieldOptionRight = "TDFieldOptionRight";
    public static final String TDFieldOptionRoundCorners = "TDFieldOptionRoundCorners";
    public static final String TDFieldOptionSameLine = "TDFieldOptionSameLine";
    public static final String TDFieldOptionSearch = "TDFieldOptionSearch";
    public static final String TDFieldOptionSingleConditional = "TDFieldOptionSingleConditional";
    public static final String TDFieldOptionSingleLine = "TDFieldOptionSingleLine";
    public static final String TDFieldOptionSortAlphabetically = "TDFieldOptionSortAlphabetically";
    public static final String TDFieldOptionSubtitle = "TDFieldOptionSubtitle";
    public static final String TDFieldOptionTextAlignCenter = "TDFieldOptionTextAlignCenter";
    public static final String TDFieldOptionThirdSize = "TDFieldOptionThirdSize";
    public static final String TDFieldOptionTimePicker = "TDFieldOptionTimePicker";
    public static final String TDFieldOptionTrackAction = "TDFieldOptionTrackAction";
    public static final String TDFieldOptionTwoThirdsSize = "TDFieldOptionTwoThirdsSize";
    public static final String TDFieldOptionValidateOptions = "TDFieldOptionValidateOptions";
    public static final String TDFieldOptionYear = "TDFieldOptionYear";
    public static final String TDFieldOptionZipCode = "TDFieldOptionZipCode";


}
