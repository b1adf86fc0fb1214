/*
 * Builds and decorates one row of a list screen. Subclasses inflate a layout and then call the
 * protected handle* helpers. Each helper looks up one optional child view by id, fills it from a
 * TableRowData, and mostly does nothing when the layout lacks that view. Row text gets clickable
 * spans from a "links" JSON array or from HTML anchors. Tapping one either hands an action URL to
 * the ListViewController or shows an alert whose button opens the URL in a browser.
 * handleViewFinalizingTasks then sets test or print content descriptions and inserts the row and
 * its divider. Label views the helpers find are cached so onConfigurationChanged can reapply fonts
 * later.
 */
package com.gardafen.members.sdk.views.rows;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.load.model.LazyHeaders;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.gardafen.members.sdk.ApiInstance;
import com.gardafen.members.sdk.MainActivity;
import com.gardafen.members.sdk.R;
import com.gardafen.members.sdk.api.GardafenAPI;
import com.gardafen.members.sdk.controllers.ListViewController;
import com.gardafen.members.sdk.controllers.MessageCenterDetailViewController;
import com.gardafen.members.sdk.data.Field;
import com.gardafen.members.sdk.data.TDFont;
import com.gardafen.members.sdk.data.rows.FilterTableRowData;
import com.gardafen.members.sdk.data.rows.ProviderTableRowData;
import com.gardafen.members.sdk.data.rows.SectionTableRowData;
import com.gardafen.members.sdk.data.rows.TableRowData;
import com.gardafen.members.sdk.utils.ColorUtils;
import com.gardafen.members.sdk.utils.Logger;
import com.gardafen.members.sdk.utils.Misc;
import com.gardafen.members.sdk.utils.TDFonts;
import com.gardafen.members.sdk.views.BoldClickableSpan;
import com.gardafen.members.sdk.views.ClickActionListener;
import com.gardafen.members.sdk.views.TDTextView;
import com.gardafen.members.sdk.views.TagLabel;
import com.gardafen.members.sdk.views.WebImageView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TableRow extends RelativeLayout {
    /**
     * View whose background the color helpers paint; it must be non-null before
     * handleBackgroundColor or handleBackgroundColorSpecialCases run.
     */
    public View rowView;
    /**
     * Data read by sendAccessibilityEvent for the spoken label; the handle* methods take their
     * data as a parameter instead of reading this field.
     */
    protected TableRowData rowData;
    /**
     * Expansion state flipped by expandRow and collapseRow; a new row starts collapsed.
     */
    public boolean collapsed = true;

    /**
     * Label views cached by the handle* helpers; each stays null until its helper runs and finds
     * the view, and onConfigurationChanged uses that null to skip absent labels.
     */
    TextView nameLabel;
    TextView rightLabel;
    TextView subLabelTextView;
    TextView lowerSubLabelTV;
    TagLabel tagLabel;
    TextView messageThreadNumTextView;
    TextView senderNameLabel;

    /**
     * Markers that getHTMLSpan puts in place of anchor open and close tags, so link text and URL
     * pass through Html.fromHtml as literal text and can be found afterwards by string search.
     */
    public static final String LINK_START_TAG = "{td link}";
    public static final String LINK_END_TAG = "{link}";

    /**
     * Hook for subclasses; the base implementation does nothing.
     */
    protected void performSetup() {
    }

    /**
     * Last step of building a row: set a content description for printing or automated tests, then
     * add the row and its divider unless doNotAddView is set. A null rowData still adds the row.
     */
    protected void handleViewFinalizingTasks(ListViewController listViewController, TableRowData rowData, int position, LinearLayout linearLayout2Use) {
        // Print-hidden rows get "noprint" plus the position. Otherwise, under automated testing,
        // rows get "_ListRow_", the position and, when present, "|" and the name, e.g. row 3 named
        // Inbox becomes "_ListRow_3|Inbox". Neither applies while TalkBack is on, so spoken
        // descriptions are left untouched.
        if (rowData != null && rowData.hideFromPrinting && !ApiInstance.isTalkbackEnabled()) {
            setContentDescription("noprint" + position);
        } else if (ApiInstance.isAutomatedTesting == true && !ApiInstance.isTalkbackEnabled()) {
            StringBuilder contentDescription = new StringBuilder();
            contentDescription.append("_ListRow_").append(position);

            if (rowData != null && rowData.nameLabel != null && !rowData.nameLabel.isEmpty()) {
                contentDescription.append("|").append(rowData.nameLabel);
            }

            setContentDescription(contentDescription.toString());
        }
        if (rowData == null || !rowData.doNotAddView) {
            // A supplied layout receives the row at its end; otherwise it goes into the
            // controller's container. With an empty container the index is -1, which
            // ViewGroup.addView treats as append.
            if (linearLayout2Use != null) {
                linearLayout2Use.addView(this);
            } else {
                // insert before the container's last child
                listViewController.screenItemsContainer.addView(this, listViewController.screenItemsContainer.getChildCount() - 1);
            }
        }

        // The divider is added after the row so it sits right below it. In the container case the
        // row has just taken the slot before the last child, and the divider is inserted before
        // that same last child.
        if (rowData == null || !rowData.doNotAddView) {
            handleBottomDivider(listViewController, rowData, linearLayout2Use);
        }
    }

    /**
     * A null rowData gets no divider, and neither does a row with hideBottomDivider set.
     */
    protected void handleBottomDivider(ListViewController listViewController, TableRowData rowData, LinearLayout linearLayout2Use) {
        if (rowData != null && !rowData.hideBottomDivider) {
            // The second argument is true only when the controller is a message center detail
            // screen.
            View tableViewDivider = listViewController.getSeparatorView(false, listViewController instanceof MessageCenterDetailViewController);
            // On screens named MessageCenter, in any letter case, the divider loses its right
            // margin and is indented on the left by the spinner-size dimension, rounded to whole
            // pixels. The cast assumes the separator carries LinearLayout params.
            if (listViewController.screenData.name.equalsIgnoreCase("MessageCenter")) {
                LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) tableViewDivider.getLayoutParams();
                layoutParams.rightMargin = 0;
                layoutParams.leftMargin = Math.round(listViewController.activity.getResources().getDimension(R.dimen.gardafen_general_spinner_size));
                tableViewDivider.setLayoutParams(layoutParams);
            }
            if (linearLayout2Use != null) {
                linearLayout2Use.addView(tableViewDivider);
            } else {
                // insert before the container's last child
                listViewController.screenItemsContainer.addView(tableViewDivider, listViewController.screenItemsContainer.getChildCount() - 1);
            }
        }
    }

    /**
     * Fills the name label and returns it, or returns null when the layout has none.
     * MessageHeaderExtraOptionsCellView rows move the label from the top of the parent to vertical
     * center. Provider rows not accepting new patients get a dedicated text color.
     */
    protected TextView handleNameLabel(TableRowData rowData) {
        nameLabel = (TextView) findViewById(R.id.common_row_name_label);

        if (nameLabel != null) {
            nameLabel.setText(rowData.nameLabel);

            // Checked on the label's text after setText, so a null name counts as empty too. It is
            // replaced by the display brand followed by " Auto Response".
            if (nameLabel.getText().toString().isEmpty()) {
                nameLabel.setText(ApiInstance.activityHelper.getDisplayBrand() + " Auto Response");
            }

            if (this instanceof MessageHeaderExtraOptionsCellView) {
                ((RelativeLayout.LayoutParams) nameLabel.getLayoutParams()).removeRule(RelativeLayout.ALIGN_PARENT_TOP);
                ((RelativeLayout.LayoutParams) nameLabel.getLayoutParams()).addRule(RelativeLayout.CENTER_VERTICAL);
            }

            if (rowData instanceof ProviderTableRowData && ((ProviderTableRowData) rowData).bhNotAcceptingNewPatients) {
                nameLabel.setTextColor(MainActivity.mainActivity.getResources().getColor(R.color.bh_provider_not_accepting_text));
            }
        }
        return nameLabel;
    }

    /**
     * Shows the thread badge only when the message has more than zero threads, formatted as a
     * plain integer; e.g. 4 threads show "4". Provider rows and the "YOU HAVE NO MESSAGES" row
     * leave the badge as it was. For other rows nameLabel must be non-null, since equals is called
     * on it.
     */
    protected void handleMessageThreadBadge(TableRowData rowData) {
        messageThreadNumTextView = (TDTextView) findViewById(R.id.message_inbox_row_num_threads);
        if (messageThreadNumTextView != null) {
            if (!(rowData instanceof ProviderTableRowData) && !rowData.nameLabel.equals("YOU HAVE NO MESSAGES")) {
                if (rowData.tdMessage != null && rowData.tdMessage.numThreads > 0) {
                    messageThreadNumTextView.setVisibility(VISIBLE);
                    messageThreadNumTextView.setText(String.format("%d", rowData.tdMessage.numThreads));
                } else {
                    messageThreadNumTextView.setVisibility(GONE);
                }

            }
        }
    }

    /**
     * Copies the sender text into its label when the layout has one.
     */
    protected void handleSenderNameLabel(TableRowData rowData) {
        senderNameLabel = (TextView) findViewById(R.id.common_row_name_sender_label);
        if (senderNameLabel != null) {
            senderNameLabel.setText(rowData.messageSenderLabel);
        }
    }

    /**
     * Reuses the thumbnail image view as an unread dot and switches the name and sender labels to
     * bold fonts. The thumbnail and both labels must exist in the layout, since none of them is
     * null-checked. onConfigurationChanged later infers unread state from this thumbnail being
     * visible.
     */
    protected void addUnreadMarker(ListViewController listViewController) {
        ImageView unreadMarker = (ImageView) findViewById(R.id.common_row_thumbnail);
        unreadMarker.setImageDrawable(listViewController.activity.getResources().getDrawable(R.drawable.icn_newmsg_dot_dashboard));
        unreadMarker.setVisibility(VISIBLE);
        TDFont.setFont((TDTextView) findViewById(R.id.common_row_name_label), TDFonts.messageThreadNameFont().inBold());
        TDFont.setFont((TDTextView) findViewById(R.id.common_row_name_sender_label), TDFonts.messageThreadSubLabelFont().inBold());
    }

    /**
     * Sets a bordered sender image, picked by the thumbnail string. Skipped when the layout has no
     * message_sender_image view.
     */
    protected void handleMessageSenderThumbnail(ListViewController listViewController, TableRowData rowData) {
        WebImageView senderImage = (WebImageView) findViewById(R.id.message_sender_image);
        if (senderImage != null) {
            senderImage.setBorder();
            senderImage.setVisibility(VISIBLE);

            // The thumbnail string picks the image. A value starting with "/" is loaded as a URL,
            // "Gardafen" uses the bundled logo, and any other non-empty text is drawn as text on a
            // 1x1 bitmap. Null or empty also uses the logo.
            if (rowData.thumbnail != null && !rowData.thumbnail.isEmpty() && rowData.thumbnail.startsWith("/")) {
                senderImage.loadImageWithUrl(rowData.thumbnail, false);
            } else if (rowData.thumbnail != null && !rowData.thumbnail.isEmpty() && rowData.thumbnail.equals("Gardafen")) {
                Bitmap image = BitmapFactory.decodeResource(getResources(), R.drawable.plain_gardafen_logo);
                senderImage.contentModeCenter = true;
                senderImage.setImage(image);
                senderImage.displayImage();
            } else if (rowData.thumbnail != null && !rowData.thumbnail.isEmpty()) {
                // The 1x1 bitmap only gives the view an image to hold. The thumbnail text is set
                // with the controller's barColor.
                senderImage.setImage(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888));
                senderImage.contentModeCenter = true;
                senderImage.doesHaveBorder = true;
                senderImage.setText(rowData.thumbnail, listViewController.barColor);
                senderImage.displayImage();
            } else {
                Bitmap image = BitmapFactory.decodeResource(getResources(), R.drawable.plain_gardafen_logo);
                senderImage.contentModeCenter = true;
                senderImage.setImage(image);
                senderImage.displayImage();
            }
        }
    }

    /**
     * Empty or null text hides the right label with GONE rather than INVISIBLE, so it takes no
     * layout space.
     */
    protected void handleRightLabel(TableRowData rowData) {
        rightLabel = (TextView) findViewById(R.id.common_row_right_label);
        if (rightLabel != null) {
            if (rowData.rightLabel != null && !rowData.rightLabel.isEmpty()) {
                rightLabel.setText(rowData.rightLabel);
                rightLabel.setVisibility(VISIBLE);
            } else {
                rightLabel.setVisibility(GONE);
            }
        }
    }

    /**
     * Only ever makes the logo visible; a row whose data is not branded leaves the view as the
     * layout defined it.
     */
    protected void handleBranding(TableRowData rowData) {
        View cvsLogoView = findViewById(R.id.cvs_logo);
        if (rowData.isBranded == true && cvsLogoView != null) {
            cvsLogoView.setVisibility(VISIBLE);
        }
    }

    /**
     * Message header extra cells always hide the sub label. Otherwise a non-null subLabel is
     * shown, except on provider rows and the "YOU HAVE NO MESSAGES" row. LinkMovementMethod is
     * installed when a BoldClickableSpan is found, so taps reach those spans.
     */
    protected void handleSublabel(TableRowData rowData) {
        subLabelTextView = (TextView) findViewById(R.id.common_row_sub_label);
        if (subLabelTextView != null) {
            if (this instanceof MessageHeaderExtraOptionsCellView) {
                subLabelTextView.setVisibility(GONE);
            } else if (rowData.subLabel != null) {
                if (!(rowData instanceof ProviderTableRowData) && !rowData.nameLabel.equals("YOU HAVE NO MESSAGES")) {
                    subLabelTextView.setText(rowData.subLabel);
                }
                if (rowData.subLabel.getSpans(0, rowData.subLabel.toString().length() - 1, BoldClickableSpan.class).length > 0) {
                    subLabelTextView.setMovementMethod(LinkMovementMethod.getInstance());
                }
            }
        }
    }

    /**
     * Acts only on a non-empty subLabelLower. In HTML mode the text is cleaned up and converted by
     * getHTMLSpan, the line limit is raised to 99, and links are made tappable. Otherwise the
     * spannable is set as it is.
     */
    protected void handleLowerSublabel(TableRowData rowData, ListViewController listViewController) {
        if (rowData.subLabelLower != null && !rowData.subLabelLower.toString().isEmpty()) {
            lowerSubLabelTV = (TextView) findViewById(R.id.common_row_sub_label_two);

            if (lowerSubLabelTV != null) {
                lowerSubLabelTV.setVisibility(VISIBLE);

                if (rowData.useHTMLBody) {
                    String stringToHandle = rowData.subLabelLower.toString().trim();

                    // strip trailing line breaks
                    while (stringToHandle.lastIndexOf(">") == stringToHandle.length() - 1) {
                        // The loop runs while the last character is '>' and stops after a pass
                        // that removes nothing, so any other trailing tag ends it. E.g. "Hi<br>
                        // <br/>" loses "<br/>" on the first pass and "<br>" on the second, and
                        // then "Hi" no longer ends in '>'. An all-whitespace body trims to empty,
                        // where both sides compare as -1, and the no-removal break ends the loop.
                        boolean haveRemovedItem = false;

                        if (stringToHandle.endsWith("<br>")) {
                            stringToHandle = stringToHandle.substring(0, stringToHandle.length() - 4);
                            haveRemovedItem = true;
                        }

                        if (stringToHandle.endsWith("<br/>")) {
                            stringToHandle = stringToHandle.substring(0, stringToHandle.length() - 5);
                            haveRemovedItem = true;
                        }

                        if (stringToHandle.endsWith("<br />")) {
                            stringToHandle = stringToHandle.substring(0, stringToHandle.length() - 6);
                            haveRemovedItem = true;
                        }

                        stringToHandle = stringToHandle.trim();

                        if (!haveRemovedItem) {
                            break;
                        }
                    }

                    // Each run of eight spaces becomes one em-space entity, since HTML rendering
                    // would otherwise collapse the spaces.
                    stringToHandle = stringToHandle.replaceAll("        ", "&emsp;").trim();

                    lowerSubLabelTV.setMaxLines(99);
                    lowerSubLabelTV.setText(getHTMLSpan(stringToHandle, listViewController));

                    lowerSubLabelTV.setMovementMethod(LinkMovementMethod.getInstance());
                } else {
                    lowerSubLabelTV.setText(rowData.subLabelLower);
                }

                // Looks for link spans in the original subLabelLower, not the HTML result. When
                // some are found, the TextView is cast to TDTextView, so the layout's view must be
                // that type.
                if (rowData.subLabelLower.getSpans(0, rowData.subLabelLower.toString().length() - 1, BoldClickableSpan.class).length > 0) {
                    lowerSubLabelTV.setMovementMethod(LinkMovementMethod.getInstance());
                    ((TDTextView) lowerSubLabelTV).setLinkProperties(listViewController, rowData);
                }
            }
        }
    }

    /**
     * Converts HTML to a Spanned and gives each anchor its own click and color spans. Anchors are
     * first rewritten to the marker strings so they survive Html.fromHtml as literal text. Each
     * loop pass then handles the last remaining start marker and deletes that marker, the quoted
     * URL and the end marker. Text without anchors is passed straight to Html.fromHtml.
     */
    private Spanned getHTMLSpan(String text, final ListViewController listViewController) {
        if (text == null || text.isEmpty()) {
            return new SpannableStringBuilder("");
        }

        String spannedString = text.replaceAll("<a href=", LINK_START_TAG).replaceAll("</a>", LINK_END_TAG);
        final String linkStartTag = LINK_START_TAG;
        final String linkEndTag = LINK_END_TAG;

        if (spannedString.contains(LINK_START_TAG)) {

            // Html.fromHtml runs before the search so every offset refers to the rendered text
            // that the spans are attached to.
            SpannableStringBuilder prelimSPB = new SpannableStringBuilder(Html.fromHtml(spannedString));
            int lengthOfOpeningTag = linkStartTag.length();

            ForegroundColorSpan foregroundSpan;
            // Worked example: "<a href='U'>Go</a>" becomes "{td link}'U'>Go{link}". The spans
            // cover the marker through the end marker's start. After both deletions only "Go"
            // remains.
            while (prelimSPB.toString().contains(linkStartTag)) {
                final int linkStartIndex = prelimSPB.toString().lastIndexOf(linkStartTag);
                int linkHrefQuoteEndIndex = prelimSPB.toString().indexOf("'>", linkStartIndex);
                int linkEndIndex = prelimSPB.toString().lastIndexOf(linkEndTag);
                // The +1 skips the quote after the marker and the -1 drops the quote before '>'.
                // The href value is therefore expected in single quotes, followed directly by
                // "'>".
                final String linkURL = prelimSPB.toString().substring(linkStartIndex + lengthOfOpeningTag + 1, prelimSPB.toString().indexOf(">", linkStartIndex) - 1);

                prelimSPB.setSpan(new BoldClickableSpan() {
                    @Override
                    public void onClick(View widget) {
                        // URLs with the action prefix go to the controller. Any other URL first
                        // shows a confirmation alert whose Continue button starts an ACTION_VIEW
                        // intent.
                        if (linkURL.startsWith("http://gardafen/action/")) {
                            listViewController.openUrl(linkURL);
                        } else {
                            ArrayList<Field> tempBodyFields = new ArrayList<Field>();

                            // Button color takes the screen's bar color, unless it is empty or
                            // white; then the background color, unless that is white or clear;
                            // then lightBlue. E.g. bar "white" with background "clear" gives
                            // lightBlue. barColor must be non-null.
                            String colorToUse = listViewController.screenData.barColor;
                            if (colorToUse.isEmpty() || colorToUse.equalsIgnoreCase("white")) {
                                if (!listViewController.screenData.backgroundColor.equalsIgnoreCase("white") && !listViewController.screenData.backgroundColor.equalsIgnoreCase("clear")) {
                                    colorToUse = listViewController.screenData.backgroundColor;
                                } else {
                                    colorToUse = "lightBlue";
                                }
                            }

                            Field tempField = new Field();
                            tempField.title = "Continue";
                            tempField.color = colorToUse;
                            tempField.image = "icn-ok";
                            tempField.clickActionListener = new ClickActionListener() {
                                @Override
                                public void onFieldClicked(Field field) {
                                    android.content.Intent i = new Intent(android.content.Intent.ACTION_VIEW);
                                    i.setData(Uri.parse(linkURL));
                                    MainActivity.mainActivity.startActivity(i);
                                }
                            };
                            tempBodyFields.add(tempField);

                            MainActivity.mainActivity.showAlertView("Opening link...", null, "You will be redirected to an external webpage",
                                    "Cancel", tempBodyFields, false, null);
                        }
                    }
                }, linkStartIndex, linkEndIndex, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

                // Anchor text here is always purple, unlike workWithLink, whose color follows the
                // screen colors.
                foregroundSpan = new ForegroundColorSpan(ColorUtils.colorForColorString(MainActivity.mainActivity, "purple"));
                prelimSPB.setSpan(foregroundSpan, linkStartIndex, linkEndIndex, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

                // remove closing tag
                prelimSPB.replace(linkEndIndex, linkEndIndex + 6, "");

                // remove opening tag
                prelimSPB.replace(linkStartIndex, linkHrefQuoteEndIndex + 2, "");
            }

            return prelimSPB;
        }

        return Html.fromHtml(spannedString);

    }

    /**
     * With disableEllipsize set, the lower sub label shows full text without an ellipsis. Plain
     * text is capped at 12 lines, while HTML mode keeps the 99-line limit set by
     * handleLowerSublabel when that ran first.
     */
    protected void handleEllipsize(TableRowData rowData) {
        if (rowData.disableEllipsize) {
            lowerSubLabelTV = (TextView) findViewById(R.id.common_row_sub_label_two);
            if (lowerSubLabelTV != null) {
                lowerSubLabelTV.setEllipsize(null);
                if (!rowData.useHTMLBody) {
                    lowerSubLabelTV.setMaxLines(12);
                }
            }
        }
    }

    /**
     * Uses INVISIBLE rather than GONE so the arrow keeps its space and row content does not shift.
     * A true showCarrot never re-shows the arrow here.
     */
    protected void handleCarrot(TableRowData rowData) {
        View carrot = findViewById(R.id.common_row_carrot);
        if (rowData.showCarrot == false && carrot != null) {
            carrot.setVisibility(INVISIBLE);
        }
    }

    /**
     * Message header extra cells are painted messageCellGray regardless of any earlier background.
     */
    protected void handleBackgroundColorSpecialCases(ListViewController listViewController, TableRowData rowData) {
        if (rowData.useMessageHeaderExtraCell) {
            rowView.setBackgroundColor(ColorUtils.colorForColorString(listViewController.activity, "messageCellGray"));
        }
    }

    /**
     * Colors only rows whose raw JSON has both background_color and updated_at, skipping the
     * consult summary subject; rawData must be non-null. Gray becomes white, except that row 0
     * becomes messageCellGray. On screens whose name contains "detail", row 0 always becomes
     * messageCellGray. E.g. row 0 on a detail screen with "blue" gives messageCellGray, and row 2
     * with "gray" gives white.
     */
    protected void handleBackgroundColor(ListViewController listViewController, TableRowData rowData, int rowNum) {
        if (rowData.rawData.has("background_color") && rowData.rawData.has("updated_at") && !rowData.rawData.optString("subject", "").equals("Your consult summary:")) {
            String backgroundColorString = rowData.rawData.optString("background_color", "white");

            if (backgroundColorString.equals("gray") || (rowNum == 0 && listViewController.screenData.name.toLowerCase().contains("detail"))) {
                backgroundColorString = "white";

                // the first row gets the message cell gray
                if (rowNum == 0) {
                    backgroundColorString = "messageCellGray";
                }
            }

            int backgroundColor = ColorUtils.colorForColorString(listViewController.activity, backgroundColorString);
            rowView.setBackgroundColor(backgroundColor);
        }

        // Runs last so the special-case color overrides the one set above.
        handleBackgroundColorSpecialCases(listViewController, rowData);
    }

    /**
     * Shows up to two bundled drawables by resource id, with -1 meaning none. The second is
     * considered only when the first is set and the first thumbnail box exists.
     */
    protected void handleThumbnails(ListViewController listViewController, TableRowData rowData) {
        if (rowData.storedImageID != -1) {
            if (findViewById(R.id.common_row_thumbnail_box) != null) {
                findViewById(R.id.common_row_thumbnail_box).setVisibility(View.VISIBLE);
                ((ImageView) findViewById(R.id.common_row_thumbnail)).setImageDrawable(listViewController.activity.getResources().getDrawable(rowData.storedImageID));

                if (rowData.storedImageID2 != -1) {
                    if (findViewById(R.id.common_row_thumbnail_box_2) != null) {
                        findViewById(R.id.common_row_thumbnail_box_2).setVisibility(View.VISIBLE);
                        ((ImageView) findViewById(R.id.common_row_thumbnail2)).setImageDrawable(listViewController.activity.getResources().getDrawable(rowData.storedImageID2));
                    }
                }
            }
        }
    }

    /**
     * When both ids are set (not -1), loads a member attachment image through Glide, with an API
     * token header, a device info header and an Authorization header. The bitmap replaces the
     * thumbnail image when it arrives.
     */
    protected void handleThumbnailGlide(final ListViewController listViewController, TableRowData rowData) {
        if (rowData.memberID != -1 && rowData.attachmentID != -1) {
            if (findViewById(R.id.common_row_thumbnail_box) != null) {
                findViewById(R.id.common_row_thumbnail_box).setVisibility(View.VISIBLE);

                String urlToUse = GardafenAPI.tasBaseUrl + "//get_image/large?member_id=" + rowData.memberID + "&member_attachment_id=" + rowData.attachmentID;
                // A Bearer JWT value survives only when both credentials and accessToken are null.
                // With no API instance, the Authorization header is sent empty.
                String authHeaderValue = "";
                if (ApiInstance.gardafenAPI != null) {
                    if (Misc.isSdk() &&
                            ApiInstance.gardafenAPI.jwt != null && ApiInstance.gardafenAPI.jwt.token != null) {
                        authHeaderValue = "Bearer " + ApiInstance.gardafenAPI.jwt.token;
                    }

                    // credentials take precedence over any token
                    if (ApiInstance.gardafenAPI.credentials != null) {
                        authHeaderValue = ApiInstance.gardafenAPI.credentials;
                    } else if (ApiInstance.gardafenAPI.accessToken != null) {
                        authHeaderValue = "Bearer " + ApiInstance.gardafenAPI.accessToken;
                    }
                }
                GlideUrl glideUrl = new GlideUrl(urlToUse, new LazyHeaders.Builder()
                        .addHeader("Gardafen-API-Request-Token", GardafenAPI.gardafenApiToken)
                        .addHeader("Mobile-APP-Request", Misc.getDeviceInfoForApp(listViewController.activity))
                        .addHeader("Authorization", authHeaderValue)
                        .build());

                // Called asynchronously once the bitmap is ready. A null bitmap returns early,
                // leaving the spinner as it was.
                SimpleTarget target = new SimpleTarget<Bitmap>() {
                    @Override
                    public void onResourceReady(Bitmap bitmap, GlideAnimation glideAnimation) {
                        if (bitmap == null) {
                            return;
                        }

                        ((ImageView) findViewById(R.id.common_row_thumbnail)).setImageBitmap(bitmap);
                        View viewToUse = findViewById(R.id.common_row_thumbnail_spinner);
                        if (viewToUse != null) {
                            viewToUse.setVisibility(View.GONE);
                        }
                    }
                };

                Glide.with(listViewController.activity)
                        .load(glideUrl)
                        .asBitmap()
                        .into(target);
            }
        }

    }

    /**
     * Reads each "links" entry as an object with one url string, the link text and an optional
     * range. The text is spanned in subLabel if it appears there, else in subLabelLower. The
     * offset returned by workWithLink carries to the next entry, so repeated text is matched in
     * order unless a range resets it.
     */
    protected void handleLinksV2(ListViewController listViewController, TableRowData rowData) {
        // a link may carry a range whose start is where the search for its text begins
        if (rowData.rawData != null && rowData.rawData.has("links")) {
            try {
                JSONArray links = rowData.rawData.getJSONArray("links");
                if (links.length() > 0) {
                    int i = 0;

                    int indexOffset = 0;
                    while (i < links.length()) {
                        String url = links.getJSONObject(i).getString("url");
                        String text = links.getJSONObject(i).getString("string");
                        String range = links.getJSONObject(i).optString("range", "");

                        if (!range.isEmpty()) {
                            // The range is a bracketed pair: the outer characters are dropped and
                            // the number before the comma becomes the start offset; e.g. "{5, 3}"
                            // gives 5. With no comma or a non-numeric start, the exception is
                            // swallowed and the offset stays 0.
                            String rangePart = range.substring(1, range.length() - 1);
                            indexOffset = 0;

                            try {
                                indexOffset = Integer.parseInt(rangePart.substring(0, rangePart.indexOf(",")));
                            } catch (Exception ignored) {}
                        }

                        // subLabel is read first and must be non-null. subLabelLower is read only
                        // when the url is non-empty and subLabel lacks the text. A missing url or
                        // string field throws JSONException, which stops the remaining links and
                        // is logged.
                        if (!url.isEmpty() && rowData.subLabel.toString().contains(text)) {
                            indexOffset = workWithLink(url, listViewController, rowData.subLabel, text, indexOffset);
                        } else if (!url.isEmpty() && rowData.subLabelLower.toString().contains(text)) {
                            indexOffset = workWithLink(url, listViewController, rowData.subLabelLower, text, indexOffset);
                        }
                        i++;
                    }
                }
            } catch (JSONException e) {
                Logger.TDLogE(this, "Error parsing link V2.");
            }
        }
    }

    /**
     * Older format: each entry has one text and an array of URLs. Each URL is attached to the next
     * occurrence of that text, and the search restarts at 0 for every entry. E.g. text "here" with
     * two URLs links the first and second "here" in order.
     */
    protected void handleLinks(ListViewController listViewController, TableRowData rowData) {
        if (rowData.rawData != null && rowData.rawData.has("links")) {
            try {
                JSONArray links = rowData.rawData.getJSONArray("links");
                if (links.length() > 0) {
                    for (int i = 0; i < links.length(); i++) {
                        String text = links.getJSONObject(i).getString("string");
                        JSONArray urls = links.getJSONObject(i).getJSONArray("url");

                        int lastIndex = 0;

                        for (int j = 0; j < urls.length(); j++) {
                            String url = urls.optString(j, "");
                            if (!url.isEmpty() && rowData.subLabel.toString().contains(text)) {
                                lastIndex = workWithLink(url, listViewController, rowData.subLabel, text, lastIndex);
                            } else if (!url.isEmpty() && rowData.subLabelLower.toString().contains(text)) {
                                lastIndex = workWithLink(url, listViewController, rowData.subLabelLower, text, lastIndex);
                            }
                        }
                    }
                }
            } catch (JSONException e) {
                Logger.TDLogE(this, "Error parsing link V1.");
            }
        }
    }

    /**
     * Finds linkText at or after lastIndex, attaches a click span and a color span over the match,
     * and returns the index just past it for the next search. E.g. "tap here" searched for "here"
     * from 0 matches at 4 and returns 8. When the text is not found, no spans are set and the
     * return is linkText.length() - 1.
     */
    private int workWithLink(final String linkURL, final ListViewController listViewController, Spannable targetSpannable, final String linkText, int lastIndex) {
        final int index = targetSpannable.toString().indexOf(linkText, lastIndex);
        int regularLabelLinkSpanLastIndex = index + linkText.length();

        if (!linkURL.isEmpty() && index >= 0) {
            targetSpannable.setSpan(new BoldClickableSpan() {
                @Override
                public void onClick(View widget) {
                    // Behaves like the anchor spans in getHTMLSpan, except the alert is titled Go
                    // to Browser, has an Okay button, and is shown through the controller's
                    // activity.
                    if (linkURL.startsWith("http://gardafen/action/")) {
                        listViewController.openUrl(linkURL);
                    } else {
                        ArrayList<Field> tempBodyFields = new ArrayList<Field>();

                        String colorToUse = listViewController.screenData.barColor;
                        if (colorToUse.isEmpty() || colorToUse.equalsIgnoreCase("white")) {
                            if (!listViewController.screenData.backgroundColor.equalsIgnoreCase("white") && !listViewController.screenData.backgroundColor.equalsIgnoreCase("clear")) {
                                colorToUse = listViewController.screenData.backgroundColor;
                            } else {
                                colorToUse = "lightBlue";
                            }
                        }

                        Field tempField = new Field();
                        tempField.title = "Okay";
                        tempField.color = colorToUse;
                        tempField.image = "icn-ok";
                        tempField.clickActionListener = new ClickActionListener() {
                            @Override
                            public void onFieldClicked(Field field) {
                                android.content.Intent i = new Intent(android.content.Intent.ACTION_VIEW);
                                i.setData(Uri.parse(linkURL));
                                listViewController.activity.startActivity(i);
                            }
                        };
                        tempBodyFields.add(tempField);

                        listViewController.activity.showAlertView("Go to Browser", null, "You will be redirected to an external webpage",
                                "Cancel", tempBodyFields, false, null);
                    }
                }
            }, index, index + linkText.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            // Link text color follows the same fallback chain as the alert button but ends in
            // purple instead of lightBlue.
            String colorToUse = listViewController.screenData.barColor;
            if (colorToUse.isEmpty() || colorToUse.equalsIgnoreCase("white")) {
                if (!listViewController.screenData.backgroundColor.equalsIgnoreCase("white") && !listViewController.screenData.backgroundColor.equalsIgnoreCase("clear")) {
                    colorToUse = listViewController.screenData.backgroundColor;
                } else {
                    colorToUse = "purple";
                }
            }

            ForegroundColorSpan headerTxtSpan = new ForegroundColorSpan(ColorUtils.colorForColorString(listViewController.activity, colorToUse));
            targetSpannable.setSpan(headerTxtSpan, index, index + linkText.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        return regularLabelLinkSpanLastIndex;
    }

    /**
     * Static so it can decorate any row view. When the tag label exists and show24hr is set, shows
     * a "24/7" tag in the given color, or green when none is given, and tags the row view with
     * "24/7". The name label is made to wrap its content instead of being laid out left of another
     * view, so it must exist and be a TDTextView. Returns the tag label found, or null, whether or
     * not it was shown.
     */
    public static TagLabel handle24hr(View rowView, boolean show24hr, String color24_7) {
        TagLabel tagLabel = (TagLabel) rowView.findViewById(R.id.gardafen_common_row_taglabel);
        if (tagLabel != null && show24hr) {
            if (color24_7 == null || color24_7.isEmpty()) {
                color24_7 = "green";
            }

            tagLabel.setColor(ColorUtils.colorForColorString(rowView.getContext(), color24_7));
            tagLabel.setText("24/7");
            rowView.setTag("24/7");
            tagLabel.setVisibility(VISIBLE);

            TDTextView nameLabel = (TDTextView) rowView.findViewById(R.id.common_row_name_label);
            RelativeLayout.LayoutParams nameLabelParams = (RelativeLayout.LayoutParams) nameLabel.getLayoutParams();
            nameLabelParams.width = RelativeLayout.LayoutParams.WRAP_CONTENT;
            nameLabelParams.removeRule(RelativeLayout.LEFT_OF);
        }

        return tagLabel;
    }

    /**
     * Enabled rows other than filter and section rows forward taps to the controller with the
     * given row. Disabled rows get no listener from this method.
     */
    protected void setRowClickListener(final ListViewController listViewController, TableRowData rowData, final TableRow tableRowView) {
        if (rowData.enabled && !(rowData instanceof FilterTableRowData) && !(rowData instanceof SectionTableRowData)) {
            setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    listViewController.onListRowClicked(tableRowView);
                }
            });
        }
    }

    /**
     * A "selectable" flag under cell_data sets both the arrow and the enabled state. It must run
     * before handleCarrot and setRowClickListener, which read those fields.
     */
    public void setSelectableStatus(TableRowData rowData) {
        if (rowData.rawData == null) {
            return;
        }
        JSONObject cellData = rowData.rawData.optJSONObject("cell_data");
        if (cellData != null && cellData.has("selectable")) {
            rowData.showCarrot = cellData.optBoolean("selectable");
            rowData.enabled = rowData.showCarrot;
        }
    }

    /**
     * Only flips the collapsed flag. The global interaction flag is set false and then true around
     * it, so it always ends true.
     */
    public void expandRow() {
        ApiInstance.userInteractionEnabled = false;
        collapsed = false;
        ApiInstance.userInteractionEnabled = true;
    }

    public void collapseRow() {
        ApiInstance.userInteractionEnabled = false;
        collapsed = true;
        ApiInstance.userInteractionEnabled = true;
    }

    public boolean isCollapsed() {
        return collapsed;
    }

    /**
     * Reapplies fonts to the cached labels. A visible thumbnail image is taken to mean an unread
     * message, as set by addUnreadMarker, and keeps the name label bold.
     */
    public void onConfigurationChanged() {
        if (rightLabel != null) {
            TDFont.setFont(rightLabel, TDFonts.listCellSubtitleFont());
        }

        ImageView iv = (ImageView) findViewById(R.id.common_row_thumbnail);
        boolean isUnreadMessage = false;
        if (iv != null && iv.getVisibility() == VISIBLE) {
            isUnreadMessage = true;
        }

        if (nameLabel != null) {

            if (isUnreadMessage) {
                TDFont.setFont(nameLabel, TDFonts.messageThreadNameFont().inBold());
            } else {
                TDFont.setFont(nameLabel, TDFonts.listCellTitleFont());
            }
        }
        if (subLabelTextView != null) {
            TDFont.setFont(subLabelTextView, TDFonts.fieldBodyFont());
        }
        if (tagLabel != null) {
            tagLabel.onConfigurationChanged();
        }
    }

    /**
     * Standard view constructors; they set no fields, so a row is filled only through the handle*
     * helpers.
     */
    public TableRow(Context context) {
        super(context);
    }

    public TableRow(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TableRow(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Applies when TalkBack is on outside automated testing and the row has a non-empty
     * accessibility label. On accessibility focus, the label is announced followed by "Double tap
     * to activate." and the focus event itself is not sent. E.g. "Inbox" is read as "Inbox. Double
     * tap to activate." Every other event takes the default path.
     */
    @Override
    public void sendAccessibilityEvent(int eventType) {
        if (eventType == AccessibilityEvent.TYPE_VIEW_ACCESSIBILITY_FOCUSED && ApiInstance.isTalkbackEnabled() && !ApiInstance.isAutomatedTesting) {
            if (rowData != null && rowData.getAccessibilityLabel() != null && !rowData.getAccessibilityLabel().isEmpty()) {
                String justAnnounce = "";

                justAnnounce += rowData.accessibilityLabel + ". ";
                justAnnounce += "Double tap to activate.";

                announceForAccessibility(justAnnounce);
                return;
            }
        }

        super.sendAccessibilityEvent(eventType);
    }
}
