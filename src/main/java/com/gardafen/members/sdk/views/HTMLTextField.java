/*
 * WebView that shows a field's text as HTML inside a form, with margins built from the field's
 * padding like the other rows, and registers itself as field.view. Before each load the text is
 * normalised and written back to field.text: curly single quotes become straight ones,
 * non-breaking spaces (char 160) become spaces, the © sign (char 169) becomes an entity, one fixed
 * image tag and one fixed text fragment are removed, and em tags become bold. The result is
 * wrapped in a body with inline font styling. The value reported to the form is that text, or null
 * when empty, and setFieldValue ignores its argument.
 */
package com.gardafen.members.sdk.views;

import android.content.Context;
import android.graphics.Paint;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.LinearLayout;

import com.gardafen.members.sdk.R;
import com.gardafen.members.sdk.data.Field;
import com.gardafen.members.sdk.utils.FieldValueHandler;

public final class HTMLTextField extends WebView implements FieldValueHandler {

    private Field  field;
    private String htmlTextData;

    public HTMLTextField(Context ctx, Field field) {
        super(ctx);
        this.field = field;
        this.field.view  = this;

        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        final float scale = getResources().getDisplayMetrics().density;

        final int margin = getResources().getDimensionPixelSize(R.dimen.gardafen_general_horizontal_margin);
        layoutParams.setMargins(
                margin + Math.round(field.padding.left * scale),
                field.topMargin + Math.round(field.padding.top * scale),
                margin + Math.round(field.padding.right * scale),
                Math.round(field.padding.bottom * scale));

        setLayoutParams(layoutParams);
        getSettings().setDefaultTextEncodingName("utf-8");
        setWebChromeClient(new WebChromeClient());
        setWebViewData();
    }

    /**
     * Null input is ignored, leaving the current text and page in place.
     */
    public void setHtmlData(String htmlData) {
        if (htmlData == null) {
            return;
        }
        field.text = htmlData;
        setWebViewData();
    }

    // layer type changes are ignored
    @Override
    public void setLayerType(int layerType, Paint paint) {
    }

    /**
     * Because the cleaned text is written back to field.text, repeated loads keep applying the
     * same substitutions to already-cleaned text.
     */
    private void setWebViewData() {
        htmlTextData = field.text;
        cleanHtmlTextData();
        field.text = htmlTextData;
        // A null base URL loads the string directly; the style block comes after the body and sets
        // the font family and a 15px size.
        loadDataWithBaseURL(null, "<body>" + field.text + "</body>" + "<style>body{font-family:'Effra-Regular'; font-size: 15px;}</style>", "text/html", "utf-8", null);
    }

    private void cleanHtmlTextData() {
        // replaceAll takes a regex, but these single characters match literally.
        htmlTextData = htmlTextData.replaceAll("‘", "'");
        htmlTextData = htmlTextData.replaceAll("’", "'");
        htmlTextData = htmlTextData.replaceAll(Character.toString( (char)160), " ");
        htmlTextData = htmlTextData.replaceAll(Character.toString( (char)169), "&copy;");

        // Matched as a regex, so each dot in the path matches any character.
        htmlTextData = htmlTextData.replaceAll("<img src=\"../../graphics/global/hdr_ftrAdamlogo.gif\" width=\"77\" height=\"15\" border=\"0\" alt=\"adam.com\" />", "");
        // replace works literally, so this removes exactly the quote, parentheses and semicolon
        // fragment before the newline.
        htmlTextData = htmlTextData.replace("E\"));\n", "\n");

        htmlTextData = htmlTextData.replaceAll("<em>", "<b>");
        htmlTextData = htmlTextData.replaceAll("</em>", "</b>");
    }

    @Override
    public Object getFieldValue() {
        // An empty text reports no value at all.
        return field.text.isEmpty() ? null : field.text;
    }

    @Override
    public void setFieldValue(Object newValue) {

    }

    @Override
    public int getBottomMargin() {
        return 0; // no available margin
    }

    @Override
    public Field getField() {
        return field;
    }

    @Override
    public void onConfigurationChanged() {

    }

}
