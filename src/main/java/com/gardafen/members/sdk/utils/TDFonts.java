/*
 * Builds the SDK's text styles. Four base methods create a new TDFont in the light, regular,
 * medium or bold typeface at the regular body pixel size. The named role methods derive from these
 * bases, some resizing through TDFont's size helpers. Every call reads resources through
 * ApiInstance.getContext(), so that context must be available before any font is built.
 * fontFromString maps style keys found in data to these role methods, so editing one role method
 * changes that style everywhere it is used.
 */
package com.gardafen.members.sdk.utils;

import com.gardafen.members.sdk.ApiInstance;
import com.gardafen.members.sdk.R;
import com.gardafen.members.sdk.data.TDFont;

final public class TDFonts {

    /**
     * Many roles are plain aliases of regularFont, so changing the base typeface or size changes
     * them all.
     */
    public static TDFont fieldTitleLabelFont() {
        return regularFont();
    }

    public static TDFont fieldBodyFont() {
        return regularFont();
    }

    public static TDFont fieldHeaderFont() {
        return regularFont().withHeaderSize(ApiInstance.getContext());
    }

    public static TDFont roundTextFieldTitleFont() {
        return lightFont();
    }

    public static TDFont callToActionButtonFont() {
        return mediumFont().withSmallBodySize(ApiInstance.getContext());
    }

    public static TDFont errorFont() {
        return mediumFont();
    }

    public static TDFont sliderOptionFont() {
        return regularFont().withSmallBodySize(ApiInstance.getContext());
    }

    public static TDFont tagLabelFont() {
        // Resizes to a specific dimension resource rather than one of the shared body sizes.
        return mediumFont().fontWithSize(ApiInstance.getContext(), R.dimen.tdfont_tag_size);
    }

    public static TDFont pinButtonFont() {
        return lightFont().fontWithSize(ApiInstance.getContext(), R.dimen.tdfont_pin_button_size);
    }

    public static TDFont listCellTitleFont() {
        return mediumFont().withMediumBodySize(ApiInstance.getContext());
    }

    public static TDFont listCellSubtitleFont() {
        return regularFont().withMediumBodySize(ApiInstance.getContext());
    }

    public static TDFont formCellSubtitleFont() {
        return lightFont();
    }

    public static TDFont messageThreadNameFont() {
        return regularFont();
    }

    public static TDFont messageThreadSubLabelFont() {
        return regularFont().withSmallBodySize(ApiInstance.getContext());
    }

    public static TDFont messageThreadDateFont() {
        return regularFont().withSmallBodySize(ApiInstance.getContext());
    }

    public static TDFont messageHeaderTitleFont() {
        return mediumFont().withMediumBodySize(ApiInstance.getContext());
    }

    public static TDFont messageTitleFont() {
            return regularFont();
    }

    public static TDFont messageSubtitleFont() {
        return regularFont();
    }

    /**
     * Follows fieldBodyFont, so message bodies change whenever field bodies do.
     */
    public static TDFont messageBodyFont() {
        return fieldBodyFont();
    }

    public static TDFont initialsFont() {
        return boldFont();
    }

    /**
     * The dialog fonts are private, so they are reached only through fontFromString's dialog_*
     * keys.
     */
    private static TDFont dialogTitleFont() {
        return mediumFont().fontWithSize(ApiInstance.getContext(), R.dimen.tdfont_dialog_title_size);
    }

    private static TDFont dialogTextFont() {
        return regularFont().fontWithSize(ApiInstance.getContext(), R.dimen.tdfont_dialog_text_size);
    }

    private static TDFont dialogButtonFont() {
        // The button deliberately reuses the dialog text size, differing only in the bold
        // typeface.
        return boldFont().fontWithSize(ApiInstance.getContext(), R.dimen.tdfont_dialog_text_size);
    }

    /**
     * The four base fonts differ only in their typeface constant; each takes the regular body
     * dimension as whole pixels from getDimensionPixelSize.
     */
    public static TDFont lightFont() {
        return new TDFont(ApiInstance.EFFRA_LIGHT, ApiInstance.getContext().getResources().getDimensionPixelSize(R.dimen.tdfont_regular_body_size));
    }

    public static TDFont regularFont() {
        return new TDFont(ApiInstance.EFFRA_REGULAR, ApiInstance.getContext().getResources().getDimensionPixelSize(R.dimen.tdfont_regular_body_size));
    }

    public static TDFont mediumFont() {
        return new TDFont(ApiInstance.EFFRA_MEDIUM, ApiInstance.getContext().getResources().getDimensionPixelSize(R.dimen.tdfont_regular_body_size));
    }

    public static TDFont boldFont() {
        return new TDFont(ApiInstance.EFFRA_BOLD, ApiInstance.getContext().getResources().getDimensionPixelSize(R.dimen.tdfont_regular_body_size));
    }

    public static TDFont datePickerFont() {
        return regularFont().fontWithSize(ApiInstance.getContext(), R.dimen.tdfont_date_picker_text_size);
    }

    //================================================================================
    // Methods to create a font specified in an object data
    //================================================================================

    /**
     *  These are the possible values that can be used in this method:
     *
     *  light_font
     *  regular_font
     *  medium_font
     *  bold_font
     *  light_font_medium_size
     *  regular_font_medium_size
     *  medium_font_medium_size
     *  field_title_label_font
     *  field_body_font
     *  field_body_font_in_bold
     *  field_header_font
     *  cell_to_action_button_font
     *  dialog_title_font
     *  dialog_text_font
     *  dialog_button_font
     *  error_font
     *  message_header_title_font
     *  message_title_font
     *  message_subtitle_font
     *  message_body_font
     *  initials_font
     *  pin_button_font
     *  tag_label_font
     *  slider_option_font
     *  list_cell_title_font
     *  list_cell_subtitle_font
     *  form_cell_subtitle_font
     *  message_thread_name_font
     *  message_thread_date_font
     *  message_thread_sublabel_font
     *
     *  Any other nonexistent will make the method return the regular font
     *
     *  @param    font_ID    an string that identifies the name of the desired font
     *
     *  @return   the desired font
     */
    public static TDFont fontFromString(String font_ID) {

        // Switching on a String throws NullPointerException for a null key. Matching is exact and
        // case-sensitive, so "Bold_Font" or any unknown key falls through to regularFont.
        switch (font_ID) {

            case "light_font": return TDFonts.lightFont();
            case "regular_font": return TDFonts.regularFont();
            case "medium_font": return TDFonts.mediumFont();
            case "bold_font": return TDFonts.boldFont();
            case "light_font_medium_size": return TDFonts.lightFont().withMediumBodySize(ApiInstance.getContext());
            case "regular_font_medium_size": return TDFonts.regularFont().withMediumBodySize(ApiInstance.getContext());
            case "medium_font_medium_size": return TDFonts.mediumFont().withMediumBodySize(ApiInstance.getContext());
            case "field_title_label_font": return TDFonts.fieldTitleLabelFont();
            case "field_body_font": return TDFonts.fieldBodyFont();
            // The only key that applies inBold on top of a role font.
            case "field_body_font_in_bold": return TDFonts.fieldBodyFont().inBold();
            case "field_header_font": return TDFonts.fieldHeaderFont();
            // The key must be sent exactly as spelled here to reach callToActionButtonFont.
            case "cell_to_action_button_font": return TDFonts.callToActionButtonFont();
            case "dialog_title_font": return TDFonts.dialogTitleFont();
            case "dialog_text_font": return TDFonts.dialogTextFont();
            case "dialog_button_font": return TDFonts.dialogButtonFont();
            case "error_font": return TDFonts.errorFont();
            case "message_header_title_font": return TDFonts.messageHeaderTitleFont();
            case "message_title_font": return TDFonts.messageTitleFont();
            case "message_subtitle_font": return TDFonts.messageSubtitleFont();
            case "message_body_font": return TDFonts.messageBodyFont();
            case "initials_font": return TDFonts.initialsFont();
            case "pin_button_font": return TDFonts.pinButtonFont();
            case "tag_label_font": return TDFonts.tagLabelFont();
            case "slider_option_font": return TDFonts.sliderOptionFont();
            case "list_cell_title_font": return TDFonts.listCellTitleFont();
            case "list_cell_subtitle_font": return TDFonts.listCellSubtitleFont();
            case "form_cell_subtitle_font": return TDFonts.formCellSubtitleFont();
            case "message_thread_name_font": return TDFonts.messageThreadNameFont();
            case "message_thread_date_font": return TDFonts.messageThreadDateFont();
            case "message_thread_sublabel_font": return TDFonts.messageThreadSubLabelFont();
            default: return TDFonts.regularFont();
        }
    }
}
