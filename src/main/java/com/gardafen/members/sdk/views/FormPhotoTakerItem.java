package com.gardafen.members.sdk.views;

import android.app.Activity;
import android.graphics.Bitmap;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.gardafen.members.sdk.MainActivity;
import com.gardafen.members.sdk.R;
import com.gardafen.members.sdk.data.Field;
import com.gardafen.members.sdk.utils.ColorUtils;
import com.gardafen.members.sdk.views.spinner.TDProgressSpinner;

/**
 * This class represent an subItem contains inside FormPhotoTaker
 */
public final class FormPhotoTakerItem extends RelativeLayout {

    //region Local Variables

    /* Field attached to this item */
    Field field;

    /* FormPhotoTaker containing this item */
    FormPhotoTaker formPhotoTaker;

    /* Instance of MainActivity where this item exists */
    MainActivity mainAct;

    /* this determines if the given item is enabled for touch events */
    boolean enabled = false;

    /* States for this item */
    public enum FormPhotoTakerItemState {
        FORM_PHOTO_TAKER_ITEM_STATE_DEFAULT,
        FORM_PHOTO_TAKER_ITEM_STATE_LOADING,
        FORM_PHOTO_TAKER_ITEM_STATE_DISPLAYING_IMAGE
    }

    /* States of each individual item */
    FormPhotoTakerItemState itemState;

    /* Icon used as background of FormPhotoTakerItem */
    ImageView defaultView;

    /* Loading view */
    TDProgressSpinner loadingView;

    /* Image Preview of FormPhotoTakerItem */
    ImageView imageView;

    /* Card Being Previewed */
    Object previewCard;

    //endregion

    //region Initialization

    public FormPhotoTakerItem(Activity mainAct, Field field, FormPhotoTaker formPhotoTaker) {
        super(mainAct);
        this.field = field;
        // The cast requires a MainActivity; any other Activity throws ClassCastException here.
        this.mainAct = (MainActivity)mainAct;

        //save this photo Taker view to the given formPhotoTaker
        this.formPhotoTaker = formPhotoTaker;
        // Runs before any child view exists, so the newest item registers as active at
        // construction. A touch later makes a different item active. formPhotoTaker may be null
        // here; the helper skips the call then.
        setAsCurrentPhotoTakerItem();
        int color = ColorUtils.colorForColorString(mainAct, field.color);
        setLayoutParams(new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        setBackgroundColor(color);

        //Default take Photo icon
        defaultView = new ImageView(mainAct);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        params.addRule(CENTER_IN_PARENT);
        defaultView.setImageDrawable(mainAct.getResources().getDrawable(R.drawable.icn_add_photo_white));
        defaultView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        addView(defaultView,params);

        //loadingView
        loadingView = new TDProgressSpinner(mainAct);
        int size = mainAct.getResources().getDimensionPixelSize(R.dimen.gardafen_general_spinner_size);
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(size, size);
        layoutParams.addRule(CENTER_IN_PARENT);
        loadingView.setVisibility(View.GONE);
        addView(loadingView, layoutParams);
        loadingView.setColorScheme(field);

        //Preview Image
        imageView = new ImageView(mainAct);
        RelativeLayout.LayoutParams imageLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        imageLayoutParams.addRule(CENTER_IN_PARENT);
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        imageView.setVisibility(View.GONE);
        addView(imageView, imageLayoutParams);

        // itemState is null until this call, and the switch in onTouchEvent would throw on null.
        // Every constructed item therefore starts in DEFAULT, with only the add-photo icon
        // showing.
        setItemState(FormPhotoTakerItemState.FORM_PHOTO_TAKER_ITEM_STATE_DEFAULT);
    }

    //endregion

    //region Helper Functions

    private void setAsCurrentPhotoTakerItem () {
        if(formPhotoTaker != null) {
            formPhotoTaker.setActivePhotoTakerItem(this);
        }
    }

    private void hideAllViews() {
        defaultView.setVisibility(View.GONE);
        loadingView.setVisibility(View.GONE);
        imageView.setVisibility(View.GONE);
    }

    //endregion

    //region Getters/Setters

    /*
     * Get ItemState
     */
    public FormPhotoTakerItemState getItemState() {
        return itemState;
    }

    /*
     *Update Item State
     */
    private void setItemState(FormPhotoTakerItemState state) {
        // Hiding all three children first leaves exactly one visible after any state change.
        hideAllViews();
        if(state == FormPhotoTakerItemState.FORM_PHOTO_TAKER_ITEM_STATE_LOADING) {
            loadingView.setVisibility(View.VISIBLE);
            if(imageView.getVisibility() == VISIBLE) {
                imageView.setVisibility(View.GONE);
            }
        } else if(state == FormPhotoTakerItemState.FORM_PHOTO_TAKER_ITEM_STATE_DEFAULT) {
            defaultView.setVisibility(VISIBLE);
        } else {
            imageView.setVisibility(VISIBLE);
        }
        itemState = state;
    }

    /*
     * Return FormPhotoTakerItem to the default state
     */
    public void reset() {
        setItemState(FormPhotoTakerItemState.FORM_PHOTO_TAKER_ITEM_STATE_DEFAULT);
        imageView.setImageBitmap(null);
        previewCard = null;
    }

    /*
     *Set a preview imageThe preview image for this slot shown in FormPhotoTaker
     *Param:bm > the bitmap set
     */
    public void setPreviewImage(Object card, Bitmap bm) {
        imageView.setImageBitmap(bm);
        setItemState(FormPhotoTakerItemState.FORM_PHOTO_TAKER_ITEM_STATE_DISPLAYING_IMAGE);
        // The controller is told about the card before it is stored, so getPreviewCard returns the
        // earlier card during this call.
        formPhotoTaker.setScannedCardOnController(card);
        //save card to show
        previewCard = card;
    }
    /*
     *Set a preview imageThe preview image for this slot shown in FormPhotoTaker
     *Param:bm > the bitmap set
     */
    public void setPreviewImage(Bitmap bm) {
        // Unlike the overload above, this neither informs the controller nor replaces previewCard,
        // so a card stored earlier is kept.
        imageView.setImageBitmap(bm);
        setItemState(FormPhotoTakerItemState.FORM_PHOTO_TAKER_ITEM_STATE_DISPLAYING_IMAGE);
    }

    /*
     *Get card containted in item if contains one
     *Return the card inside item
     */
    public Object getPreviewCard() {
        return previewCard;
    }

    //endregion

    //region Touch Event Handling
    /*
     *This func handles touch events
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Touches do nothing until enable() is called; enabled starts false.
        if (enabled) {
            setAsCurrentPhotoTakerItem();
            switch (getItemState()) {
                case FORM_PHOTO_TAKER_ITEM_STATE_DEFAULT:
                    // Switching to LOADING before calling the controller makes further touches
                    // fall into the ignored LOADING case. The item stays there until
                    // setPreviewImage or reset moves it on.
                    setItemState(FormPhotoTakerItemState.FORM_PHOTO_TAKER_ITEM_STATE_LOADING);
                    formPhotoTaker.controller.didPressTakePhotoButton(formPhotoTaker);
                    break;
                case FORM_PHOTO_TAKER_ITEM_STATE_DISPLAYING_IMAGE:
                    setItemState(FormPhotoTakerItemState.FORM_PHOTO_TAKER_ITEM_STATE_LOADING);
                    formPhotoTaker.controller.didPressTakePhotoButton(formPhotoTaker);
                    break;
                case FORM_PHOTO_TAKER_ITEM_STATE_LOADING:
                    //ignore
                    break;
            }
        }
        // Returning false leaves the gesture unconsumed, so the rest of it (move, up) is not
        // delivered here. The state change below therefore runs on the press itself.
        return false;
    }

    //endregion

    //region Touch Flags
    /* Called when the view become enabled for touch events */
    public void enable() {
        enabled = true;
    }
    /* Called when you want to cancel any touch events */
    public void disable() {
        enabled = false;
    }
    //endregion
}
