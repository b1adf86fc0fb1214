package com.gardafen.members.sdk.views.rows;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.gardafen.members.sdk.ApiInstance;
import com.gardafen.members.sdk.MainActivity;
import com.gardafen.members.sdk.R;
import com.gardafen.members.sdk.controllers.ListViewController;
import com.gardafen.members.sdk.data.TDFont;
import com.gardafen.members.sdk.data.rows.ProviderTableRowData;
import com.gardafen.members.sdk.data.rows.TableRowData;
import com.gardafen.members.sdk.utils.ColorUtils;
import com.gardafen.members.sdk.utils.CustomTypefaceSpan;
import com.gardafen.members.sdk.utils.TDFonts;
import com.gardafen.members.sdk.views.TDTextView;
import com.gardafen.members.sdk.views.WebImageView;

/**
 * Behavioral Health Provider row view 
 * 
 */
public final class BHProviderCellView extends TableRow {

    /**
     * These references are kept so that performSetup and the click listeners can reach the
     * activity, controller and container after the constructor has returned.
     */
    private MainActivity mainActivity;
    private ListViewController listViewController;
    private LinearLayout showMoreViewsContainer;
    private int counter;

    private ImageView iconAcceptsVideo;
    private ImageView iconAcceptsPhone;
    private ImageView iconCanPrescribe;
    private TextView providerLanguageView;
    private TextView providerLocationView;
    private TextView providerProfileButton;

    /**
     * The row is built entirely in the constructor. It inflates the layout, tags the row with its
     * data, and then fills in every subview.
     */
    public BHProviderCellView(final MainActivity activity, TableRowData rD, final ListViewController listViewController, LinearLayout showMoreViewsContainer, int counter) {
        super(activity);
        this.rowData = rD;
        this.mainActivity = activity;
        this.listViewController = listViewController;
        this.showMoreViewsContainer = showMoreViewsContainer;
        this.counter = counter;

        // This must run before setTag and performSetup, because every later findViewById call
        // looks inside the inflated rowView.
        initView();

        // set tag
        this.setTag(R.id.table_row_key, this.rowData);

        performSetup();
    }

    private void initView()
    {
        LayoutInflater inflater = (LayoutInflater) mainActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // The layout is inflated with a null parent, so layout_ attributes on the XML root are not
        // applied. Sizing comes from this row instead.
        View rowView = inflater.inflate(R.layout.gardafen_row_list_view_bh_provider, null);

        this.addView(rowView);

        this.rowView = rowView;
    }

    @Override
    protected void performSetup() {
        // set icons
        setIconsBHIcons();

        // If rowData is some other TableRowData subtype, this cast throws. A null rowData passes
        // the cast and skips all the provider-specific steps.
        ProviderTableRowData bhProviderRowData = (ProviderTableRowData) this.rowData;
        // The provider steps run before the base-class row steps below. handleProviderSpecialties
        // may clear rowData.showCarrot and rowData.enabled, and those steps then receive the
        // changed rowData.
        if (bhProviderRowData != null) {
            // handle provider capabilities
            handleProviderCapabilities(bhProviderRowData);
            // handle provider location
            handleProviderLocation(bhProviderRowData);
            // handle provider image
            handleProviderImage(bhProviderRowData);
            // handle provider language
            handleProviderLanguage(bhProviderRowData);
            // set listener for "view profile" button tap
            setViewProfileListener();
            // handle provider specialties
            handleProviderSpecialties(bhProviderRowData);
        }

        // setup handler for row click
        setRowClickListener(listViewController, rowData, this);

        // handle carrot
        handleCarrot(rowData);

        // handle thumbnail
        handleThumbnailGlide(listViewController, rowData);

        // handle right label
        handleRightLabel(rowData);

        // handle link label
        handleLinks(listViewController, rowData);

        // handle name label
        handleNameLabel(rowData);

        // handle sub label
        handleSublabel(rowData);

        // handle background color
        handleBackgroundColor(listViewController, rowData, counter);

        // handle thumbnails
        handleThumbnails(listViewController, rowData);

        // handle ellipsize stuff
        handleEllipsize(rowData);

        // final tasks
        handleViewFinalizingTasks(listViewController, rowData, counter, showMoreViewsContainer);

    }

    /**
     * set icons colors
     */
    private void setIconsBHIcons() {
        // get brand primary purple color
        int purpleColor = ColorUtils.brandPurpleColor(mainActivity);

        // set "accepts video" icon
        iconAcceptsVideo = (ImageView)rowView.findViewById(R.id.bh_row_accepts_video);
        // This assigns the icon fields that handleProviderCapabilities later dereferences, so it
        // must run first.
        iconAcceptsVideo.setColorFilter(purpleColor);

        // set "accepts phone" icon
        iconAcceptsPhone = (ImageView)rowView.findViewById(R.id.bh_row_accepts_phone);
        iconAcceptsPhone.setColorFilter(purpleColor);

        // set "can prescribe" icon
        iconCanPrescribe = (ImageView)rowView.findViewById(R.id.bh_row_can_prescribe);
        iconCanPrescribe.setColorFilter(purpleColor);

    }

    /**
     * Set "view profile" button action
     */
    private void setViewProfileListener() {
        // set "view profile" button 'onclick'
        providerProfileButton = (TextView)findViewById(R.id.bh_row_profile);
        providerProfileButton.setTextColor(ColorUtils.brandPurpleColor(mainActivity));
        // rowData.rawData is read when the button is tapped, not when the listener is created.
        providerProfileButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listViewController.openDetailView(rowData.rawData);
            }
        });
    }

    /**
     * This only ever turns icons on. An icon stays at the visibility set by the layout unless its
     * flag is true.
     */
    private void handleProviderCapabilities(ProviderTableRowData bhProviderRowData)
    {
        if (bhProviderRowData.bhAcceptsVideo)
        {
            iconAcceptsVideo.setVisibility(VISIBLE);
        }
        if (bhProviderRowData.bhCanPrescribe)
        {
            iconCanPrescribe.setVisibility(VISIBLE);
        }
    }

    /**
     * Provider specialties field
     * This is encoded in the subLabel field
     */
    private void handleProviderSpecialties(ProviderTableRowData bhProviderRowData) {
        // A subLabel made only of whitespace passes this check and becomes empty after the trim.
        if(bhProviderRowData.subLabel != null
                && !bhProviderRowData.subLabel.toString().isEmpty()) {

            String subLabel = bhProviderRowData.subLabel.toString().trim();

            // The status line goes first, followed by a blank line. For example, with
            // "Specialties: Anxiety" the text becomes "Not accepting new patients\n\nSpecialties:
            // Anxiety": the label spans 0 to 26 and "Specialties:" starts at 28.
            if (bhProviderRowData.bhNotAcceptingNewPatients) {
                subLabel = "Not accepting new patients" + "\n\n" + subLabel;
            }

            SpannableStringBuilder spanStringBuilder = new SpannableStringBuilder(subLabel);
            // set whole subtitle text in regular font
            spanStringBuilder.setSpan(
                    new CustomTypefaceSpan(TDFonts.fieldBodyFont().getTypeface()),
                    0,
                    subLabel.length(),
                    0);

            // bold "Specialties:"
            int specialitiesIndex = subLabel.indexOf("Specialties:");
            // indexOf finds only the first occurrence of each marker, so a later repeat is left in
            // the regular font.
            if (specialitiesIndex != -1) {
                spanStringBuilder.setSpan(
                        new CustomTypefaceSpan(TDFonts.fieldBodyFont().inMedium().inBold().getTypeface()),
                        specialitiesIndex,
                        specialitiesIndex + "Specialties:".length(),
                        0);
            }
            // bold "Title:"
            int titleIndex = subLabel.indexOf("Title:");
            if (titleIndex != -1) {
                spanStringBuilder.setSpan(
                        new CustomTypefaceSpan(TDFonts.fieldBodyFont().inMedium().inBold().getTypeface()),
                        titleIndex,
                        titleIndex + "Title:".length(),
                        0);
            }
            // bold "Cost:"
            int costIndex = subLabel.indexOf("Cost:");
            if (costIndex != -1) {
                spanStringBuilder.setSpan(
                        new CustomTypefaceSpan(TDFonts.fieldBodyFont().inMedium().inBold().getTypeface()),
                        costIndex,
                        costIndex + "Cost:".length(),
                        0);
            }

            // style "not accepting new patients" text
            int notAcceptingNewPatientsIndex = subLabel.indexOf("Not accepting new patients");
            // This also matches when the provider text itself contains the phrase, even if
            // bhNotAcceptingNewPatients is false.
            if (notAcceptingNewPatientsIndex != -1) {
                // whole text is gray, the "not accepting new patients" label is black and bold
                String labelText = "Not accepting new patients";
                // Gray covers the whole text. The black and bold spans that follow cover only the
                // label's 26 characters.
                spanStringBuilder.setSpan(
                        new ForegroundColorSpan(mainActivity.getResources().getColor(R.color.bh_provider_not_accepting_text)),
                        0,
                        subLabel.length(),
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                spanStringBuilder.setSpan(
                        new ForegroundColorSpan(ColorUtils.colorForColorString(MainActivity.mainActivity, "black")),
                        notAcceptingNewPatientsIndex,
                        notAcceptingNewPatientsIndex + labelText.length(),
                        0);
                spanStringBuilder.setSpan(
                        new CustomTypefaceSpan(TDFonts.fieldBodyFont().inBold().getTypeface()),
                        notAcceptingNewPatientsIndex,
                        notAcceptingNewPatientsIndex + labelText.length(),
                        0);

                // set carrot invisible
                rowData.showCarrot = false;
                // disable row
                rowData.enabled = false;
            }

            // get subTitle view
            TextView subLabelView = (TextView)findViewById(R.id.common_row_sub_label);
            subLabelView.setText(spanStringBuilder);
        }
    }

    private void handleProviderImage(ProviderTableRowData bhProviderRowData) {
        // if there is no provider image url, hide the image view
        if (bhProviderRowData.profileImage == null
                || bhProviderRowData.profileImage.isEmpty()) {
            // Without an image URL, only the image is hidden and the name is moved left. Location
            // visibility is left to handleProviderLocation.
            WebImageView thumbnailView = (WebImageView)findViewById(R.id.bh_row_provider_image);

            if (thumbnailView != null) {
                // set visibility to gone
                thumbnailView.setVisibility(GONE);
            }

            // and re-align name label to the left
            TDTextView nameLabelView = (TDTextView)findViewById(R.id.common_row_name_label);
            if (nameLabelView != null) {
                ((RelativeLayout.LayoutParams)nameLabelView.getLayoutParams()).addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            }

            return;
        }

        TextView subLabelView = (TextView)findViewById(R.id.common_row_sub_label);
        TextView language = (TextView)findViewById(R.id.bh_row_language);
        TextView location = (TextView)findViewById(R.id.bh_row_location);
        WebImageView profileImageView = (WebImageView)findViewById(R.id.bh_row_provider_image);

        // set location and image visible
        location.setVisibility(VISIBLE);
        profileImageView.setVisibility(VISIBLE);
        // load image from URL
        profileImageView.loadImageWithUrl(bhProviderRowData.profileImage, false);

        // modify layout only if we are on a tablet
        if (listViewController.activity.getResources().getBoolean(R.bool.isSmallTablet) ||
                listViewController.activity.getResources().getBoolean(R.bool.isLargeTablet)) {
            // if the provider image is visible, the sub-label will have to be laid to the right of the image
            RelativeLayout.LayoutParams subLabelViewLayoutParams = (RelativeLayout.LayoutParams)subLabelView.getLayoutParams();
            subLabelViewLayoutParams.addRule(RelativeLayout.RIGHT_OF, profileImageView.getId());

            RelativeLayout.LayoutParams languageViewLayoutParams = (RelativeLayout.LayoutParams)language.getLayoutParams();
            languageViewLayoutParams.addRule(RelativeLayout.RIGHT_OF, profileImageView.getId());

            // Despite the variable name, these are the image view's params. At density 2.0 the
            // bottom margin is 40 px.
            RelativeLayout.LayoutParams locationLayoutParams = (RelativeLayout.LayoutParams)profileImageView.getLayoutParams();
            locationLayoutParams.bottomMargin = Math.round(ApiInstance.density * 20);
        }
    }

    private void handleProviderLocation(ProviderTableRowData bhProviderRowData) {
        // if locationSubtitle is null or empty, return
        if (bhProviderRowData.locationSubtitle == null || bhProviderRowData.locationSubtitle.isEmpty()) {
            return;
        }
        // set location visible
        providerLocationView = (TextView)findViewById(R.id.bh_row_location);
        providerLocationView.setVisibility(VISIBLE);
        // set and format text
        providerLocationView.setText(bhProviderRowData.locationSubtitle);
        TDFont.setFont(providerLocationView, TDFonts.listCellSubtitleFont());

        // if provider is not accepting new patients, set gray color
        if (bhProviderRowData.bhNotAcceptingNewPatients) {
            providerLocationView.setTextColor(mainActivity.getResources().getColor(R.color.bh_provider_not_accepting_text));
        }
    }

    private void handleProviderLanguage(ProviderTableRowData bhProviderRowData) {
        // if graySubtitle is null or empty, return
        if (bhProviderRowData.graySubtitle == null || bhProviderRowData.graySubtitle.isEmpty()) {
            return;
        }
        // set language visible
        providerLanguageView = (TextView)findViewById(R.id.bh_row_language);
        providerLanguageView.setVisibility(VISIBLE);
        // set and format text
        providerLanguageView.setText(bhProviderRowData.graySubtitle);
        TDFont.setFont(providerLanguageView, TDFonts.fieldBodyFont());
    }

    @Override
    protected void handleBackgroundColorSpecialCases(ListViewController referenceController, TableRowData newRowData) {
        // if provider is not accepting new patients, change color
        if (newRowData instanceof ProviderTableRowData
                && ((ProviderTableRowData)newRowData).bhNotAcceptingNewPatients)
        {
            // get row view
            View rowView = this.rowView;
            // set background color
            rowView.setBackgroundColor(ColorUtils.colorForColorString(referenceController.activity, "messageCellGray"));
        }
    }

    @Override
    public void onConfigurationChanged() {
        // do base tasks
        super.onConfigurationChanged();

        // set Provider Language
        if (providerLanguageView != null && providerLanguageView.getVisibility() == VISIBLE) {
            TDFont.setFont(providerLanguageView, TDFonts.fieldBodyFont());
        }
        // set Provider Location
        if (providerLocationView != null && providerLocationView.getVisibility() == VISIBLE) {
            TDFont.setFont(providerLocationView, TDFonts.listCellSubtitleFont());
        }
        // set Provider "view profile" button font
        if (providerProfileButton != null && providerProfileButton.getVisibility() == VISIBLE) {
            TDFont.setFont(providerProfileButton, TDFonts.fieldBodyFont().inBold());
        }
    }
}
