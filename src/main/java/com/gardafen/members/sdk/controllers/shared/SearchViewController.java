/*
 * Turns a search text field on a screen into a drop-down list of results. Each edit of the field
 * calls reloadData, and subclasses fill filteredArray, which an adapter shows in a list view
 * placed right under the field. Activating the field makes the list visible and adds a layout
 * listener to the scroll view. When the scroll view's height changes, that listener hides the
 * views below the list, scrolls past the header, sizes the list to the space left and locks
 * scrolling. Picking a row, or dismissing the keyboard, animates the list away and restores the
 * other views.
 */
package com.gardafen.members.sdk.controllers.shared;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.gardafen.members.sdk.R;
import com.gardafen.members.sdk.api.URLRequest;
import com.gardafen.members.sdk.data.Field;
import com.gardafen.members.sdk.data.Screen;
import com.gardafen.members.sdk.utils.Misc;
import com.gardafen.members.sdk.views.AccessibleListView;
import com.gardafen.members.sdk.views.FormTextFieldContainer;
import com.gardafen.members.sdk.views.FormTextFieldEditText;

import java.util.ArrayList;

import org.json.JSONObject;

public class SearchViewController extends BaseViewController {
	
	/// -- Ui related
	/// --------------------------
	protected FormTextFieldContainer searchField;								// search text field
	protected ListView resultsListView; 										// list view to use for the search results
	public ArrayAdapter searchResultsAdapter; 									// adapter for the search results list view
	protected JSONObject selectionParams;										// selected result object
	private LinearLayout screenItemsContainer;


	/// -- Search and suggestions variables
	/// --------------------------
	protected ArrayList<JSONObject> filteredArray = new ArrayList<JSONObject>(); // filtered results. This is the data source for the results list view.
	protected ArrayList<JSONObject> suggestionsList = new ArrayList<JSONObject>(); // holds suggestions

	/**
	 * Set while the hide animation runs and cleared when it ends; both showResultsView and
	 * hideResultsView return at once while it is set, so a tap during the 250 ms fade does
	 * nothing.
	 */
	private boolean resultsViewAnimating;
	/**
	 * Last scroll view height the layout listener acted on; showResultsView resets it to 0 so the
	 * next layout with any nonzero height counts as a change.
	 */
	private int svListenerMonitoredHeight;

	public void setupScreenWithData(Screen screen) {
		super.setupScreenWithData(screen);
		
		// set up adapter for search results list view
		searchResultsAdapter = new SearchResultsAdapter(mainAct, R.layout.gardafen_row_search_results, filteredArray);
				
		// search field
		for(Field field : screen.fields) {
			// Only the first field that has the TDFieldOptionSearch option and a
			// FormTextFieldContainer view is used; any later ones are ignored.
			if(!field.params.contains("TDFieldOptionSearch")) continue;
			if(!(field.view instanceof FormTextFieldContainer)) continue;
			searchField = (FormTextFieldContainer)field.view;
			break;
		}
		// Returning here leaves the results list, its container and the field listeners unset for
		// this screen.
		if(searchField == null) return; // no search field on this screen
		this.screenItemsContainer = (LinearLayout)rootScrollView.findViewById(R.id.gardafen_screen_items_container);
		searchField.editTextView.addTextChangedListener(searchFieldWatcher);
		resultsListView = new AccessibleListView(mainAct);
		// Starts at zero height; the layout listener later sets the real height from
		// getResultsViewHeight.
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0);
		int hm = mainAct.pixDimen(R.dimen.gardafen_general_horizontal_margin);
		// The negative top margin pulls the list up by the text field's vertical margin so it sits
		// against the field.
		lp.topMargin = -mainAct.pixDimen(R.dimen.gardafen_form_text_field_vertical_margin);
		lp.leftMargin = hm;
		lp.rightMargin = hm;
		resultsListView.setLayoutParams(lp);
		resultsListView.setAlpha(0);
		resultsListView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
		resultsListView.setDividerHeight(0);
		resultsListView.setVisibility(View.GONE);
		resultsListView.setBackgroundColor(Color.WHITE);
		// Inserted just after the search field; the loops that start at
		// indexOfChild(resultsListView)+1 depend on this to find the views below the list.
		screenItemsContainer.addView(resultsListView, screenItemsContainer.indexOfChild(searchField) + 1);
		resultsListView.setAdapter(searchResultsAdapter);
		searchField.setEditTextActionListener(new FormTextFieldContainer.EditTextActionListener() {
			public void onEditTextActivated() {
				showResultsView();				
			}
		});
		searchField.setOnDeactivatedListener(new FormTextFieldEditText.DeactivationListener() {
			public void onDeactivate() {
				onKeyboardHidden();
			}
		});
		
	}

	
	public void onKeyboardHidden() {
		rootScrollView.removeOnLayoutChangeListener(svLayoutChangeListener); // no point in it staying here after keyboard has hidden
		hideResultsView();
	}

	
	/**
	 * Reloads the search results view.
	 * @param filter the search term for filtering the results.
	 * Subclasses must implement this method in order to perform the API call
	 */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	public void reloadData(String filter) {
		// Removing the listener here means the list keeps its current height until showResultsView
		// adds the listener again.
		rootScrollView.removeOnLayoutChangeListener(svLayoutChangeListener); // no point in it staying here after a filter change
	}

	/**
	 * Returns the screen distance from the bottom of the search field to the bottom of rootView.
	 * For example, a field at y=300 with height 100 ends at 400; with rootView at y=0 and height
	 * 1200, the list gets 800 px.
	 */
	private int getResultsViewHeight() {
		int[] searchFieldPosition = new int[2];
		searchField.getLocationOnScreen(searchFieldPosition);
		
		int bottomOfSearchField = searchFieldPosition[1] + searchField.getHeight();
        int[] rootViewOnScreenPosition = new int[2];
        rootView.getLocationOnScreen(rootViewOnScreenPosition);
        
        return rootViewOnScreenPosition[1] + rootView.getHeight() - bottomOfSearchField;
	}
	
	public void hideResultsView() {
		if(resultsViewAnimating)
			return;
		searchField.stopEditing();
		rootScrollView.enableScroll();
		// Adds up the heights of all children above the search field, which is how far the screen
		// is scrolled when the field sits at the top.
		int heightToScroll = 0;
		for(int i=0; i<screenItemsContainer.indexOfChild(searchField); i++) {
			heightToScroll += screenItemsContainer.getChildAt(i).getHeight();
		}
		for(int i=screenItemsContainer.indexOfChild(resultsListView)+1; i<screenItemsContainer.getChildCount(); i++) {
			screenItemsContainer.getChildAt(i).setVisibility(View.VISIBLE);
		}
		// The animator runs from 100 down to 0, so the scroll goes from 100*inc down to 0. For
		// example, heightToScroll 400 and padding 40 give inc 3.6, so the scroll moves from 360 to
		// 0.
		final float inc = (heightToScroll - mainAct.pixDimen(R.dimen.gardafen_form_text_field_activated_top_padding))/100f;
		ValueAnimator animator = ValueAnimator.ofFloat(100f, 0);
        animator.setDuration(250);
		animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
        	public void onAnimationUpdate(ValueAnimator animation) {
				float v = (Float)animation.getAnimatedValue();
        		rootScrollView.scrollTo(0, Math.round(inc * v));
				// The list fades from 1 to 0 while the views below it fade in from 0 to 1.
				resultsListView.setAlpha(v / 100);
        		for(int i=screenItemsContainer.indexOfChild(resultsListView)+1; i<screenItemsContainer.getChildCount(); i++) {
        			screenItemsContainer.getChildAt(i).setAlpha(1f - (v / 100));
        		}
        	}
        });
        animator.start();
        resultsViewAnimating = true;
		animator.addListener(new Animator.AnimatorListener() {

			public void onAnimationStart(Animator animation) {
			}

			public void onAnimationEnd(Animator animation) {
				resultsViewAnimating = false;
				// The list is set to GONE only after the fade ends, so it stays on screen while it
				// fades out.
				resultsListView.setVisibility(View.GONE);
			}

			public void onAnimationCancel(Animator animation) {
			}

			public void onAnimationRepeat(Animator animation) {
			}
        	
        });
	}
	
	private void showResultsView() {
		if(resultsViewAnimating)
			return;
		resultsListView.setVisibility(View.VISIBLE);

		// Zeroing this makes the listener's first layout callback count as a height change, which
		// runs the sizing and scrolling.
		svListenerMonitoredHeight = 0;
	    rootScrollView.addOnLayoutChangeListener(svLayoutChangeListener);
		resultsListView.announceForAccessibility("Results shown. Type to filter by text. Swipe right to select option.");
	}
	
	public void onRowSelected(int index) {
		// Without removing the text changed listener we run into the weirdness where
		// upon selection, the listener tries to auto fill the corresponding search results
		searchField.editTextView.removeTextChangedListener(searchFieldWatcher);
		searchField.editTextView.setText(getTextForIndex(index));
		searchField.editTextView.addTextChangedListener(searchFieldWatcher);

		searchField.stopEditing();
		// The adapter wraps filteredArray, so a row position is also an index into this list.
		selectionParams = filteredArray.get(index);
		if(urlRequest != null) {

			// Copies the selected result's JSON values into the request parameters used by later
			// actions.
			urlRequest.populateParams(selectionParams);
		}
		hideResultsView();
	}

    /**
     * Provides both the row titles and the text written into the field when a row is chosen; the
     * base version gives empty rows.
     */
    public String getTextForIndex(int index)
    {
        // Subclasses need to override this.
        return "";
    }

	/**
	 * Adapter over filteredArray; row titles come from the outer getTextForIndex, not from the
	 * JSONObject itself.
	 */
	private class SearchResultsAdapter extends ArrayAdapter<JSONObject> {

		int layoutResourceId;
		Context context;
		ArrayList<JSONObject> data = null;

		public SearchResultsAdapter(Context context, int layoutResourceId, ArrayList<JSONObject> data) {
			super(context, layoutResourceId, data);
			this.layoutResourceId = layoutResourceId;
			this.context = context;
			this.data = data;
		}

		
		@Override
		public View getView( final int position, View convertView, ViewGroup parent) {
			View row = convertView;
			Holder holder = null;

			// Inflates a new row only when none is recycled, and keeps the TextView lookup in the
			// row's tag for reuse.
			if(row == null) {
				LayoutInflater inflater = ((Activity)context).getLayoutInflater();
				row = inflater.inflate(layoutResourceId, parent, false);
				
				holder = new Holder();
				holder.title = (TextView)row.findViewById(R.id.row_title);
				
				row.setTag(holder);
			} else {
				holder = (Holder)row.getTag();
			}

			// Set up the text of the row
			String rowTitle = getTextForIndex(position);
			holder.title.setText(rowTitle);

			// Change the text color of the current location row
			if(rowTitle != null && rowTitle.matches("Current Location")) {
				holder.title.setTextColor(mainAct.getResources().getColor(R.color.brandPurpleColor));
			} else {
				holder.title.setTextColor(mainAct.getResources().getColor(R.color.spinner_rows_text_color));				
			}

			// Add the click listener
			row.setOnClickListener(new View.OnClickListener() {
				
				public void onClick(View v) {
					Misc.hideSoftKeyboard(mainAct);
					onRowSelected(position);

				}
			});
			
			return row;
		}
		
		class Holder {
			TextView title;
		}
	}

	
	/// --------------------------------------------------------------------------
	/// -- Listeners
	/// --------------------------------------------------------------------------
	private TextWatcher searchFieldWatcher = new TextWatcher() {

		public void afterTextChanged(Editable s) {
			// Runs on every edit, including clearing the field, and passes the full current text.
			reloadData(s.toString());
		}

		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
		}
		
	};

	
    private View.OnLayoutChangeListener svLayoutChangeListener = new View.OnLayoutChangeListener() {

		public void onLayoutChange(View v, int left, int top, int right,
				int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
			// Layout passes that leave the height the same are ignored, so this work runs once for
			// each change in size, such as the keyboard appearing.
			if(svListenerMonitoredHeight != v.getHeight()) {
				svListenerMonitoredHeight = v.getHeight();
				for(int i=screenItemsContainer.indexOfChild(resultsListView)+1; i<screenItemsContainer.getChildCount(); i++) {
					View view = screenItemsContainer.getChildAt(i);
					view.setVisibility(View.INVISIBLE);
				}
				if(header != null) {
					ViewGroup.MarginLayoutParams hmlp = (ViewGroup.MarginLayoutParams) header.getLayoutParams();
					// The scroll target is the header's height plus its margins plus the field's
					// top margin, which puts the search field at the top of the view.
					int scrollToY = header.getHeight() + hmlp.topMargin + hmlp.bottomMargin 
							+ ((ViewGroup.MarginLayoutParams) searchField.getLayoutParams()).topMargin;
					rootScrollView.scrollTo(0, scrollToY);
				}
				// Posted to the handler, so the list height is computed after this layout callback
				// returns rather than inside it.
				mainAct.getHandler().post(new Runnable() {
					public void run() {
						LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams)resultsListView.getLayoutParams();
						lp.height = getResultsViewHeight();
						resultsListView.setLayoutParams(lp);
					}
				});
				// Scrolling stays off while the list is open; hideResultsView turns it back on.
				rootScrollView.disableScroll();
				// The list is set to alpha 0 in setup and becomes visible here, once its layout is
				// settled.
				resultsListView.setAlpha(1);				
			}
		}


    };

    
}
