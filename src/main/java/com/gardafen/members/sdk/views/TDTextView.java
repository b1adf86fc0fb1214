/*
 * Text view that sets its typeface from layout attributes and, with TalkBack on, speaks its own
 * hints on focus and lists the row's links in a context menu. setLinkProperties supplies the row
 * data the menu reads and the controller that opens a chosen link.
 */
package com.gardafen.members.sdk.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;
import android.widget.TextView;

import com.gardafen.members.sdk.ApiInstance;
import com.gardafen.members.sdk.MainActivity;
import com.gardafen.members.sdk.R;
import com.gardafen.members.sdk.controllers.ListViewController;
import com.gardafen.members.sdk.data.rows.TableRowData;
import com.gardafen.members.sdk.utils.Misc;
import com.gardafen.members.sdk.views.rows.MessageDetailGenericCellView;

import org.json.JSONArray;
import org.json.JSONException;

public class TDTextView extends TextView {

	private ListViewController listViewController;
	private TableRowData rowData;

	public TDTextView(Context context, AttributeSet attrs) {
		super(context, attrs);

		Misc.manageTextViewTypeface(context, this, attrs);
	}

    @Override
    public void sendAccessibilityEvent(int eventType)
    {
      // Custom hints apply only to accessibility focus on views that are not ErrorView, with
      // TalkBack on and outside automated testing. In the custom branches, the announcement
      // replaces the focus event, which is not passed on.
      if (eventType == AccessibilityEvent.TYPE_VIEW_ACCESSIBILITY_FOCUSED && !(this instanceof ErrorView)) {
    	  if (ApiInstance.isTalkbackEnabled() && !ApiInstance.isAutomatedTesting) {
    		  // Expects the parent to be a View. The parent's own parent decides whether this text
    		  // sits in a message detail cell.
    		  View tableRowView = (View) getParent();
    		  if (tableRowView.getParent() instanceof MessageDetailGenericCellView) {
    			  MessageDetailGenericCellView callView = (MessageDetailGenericCellView) tableRowView.getParent();
    			  
    			  // Collapsed cells only offer expanding. Expanded cells read the name label's
    			  // content description, or the text itself, with a hint to move on.
    			  if (callView.collapsed) {
    				  announceForAccessibility("Double tap to expand.");
    			  } else {
    				  if (this.getId() == R.id.common_row_name_label) {
		    			  announceForAccessibility(this.getContentDescription().toString() + ". Swipe right for details. Double tap to collapse.");
    				  } else {
    					  announceForAccessibility(this.getText().toString() + ". Swipe right for next. Double tap to collapse.");
    				  }
    			  }
    		  } else if (this.hasOnClickListeners()) {
    			  // Clickable text is read as a button.
    			  announceForAccessibility(this.getText() + " button. Double tap to activate.");
    		  } else {
    			  super.sendAccessibilityEvent(eventType);
    		  }
    		  
    	  } else {
    		  super.sendAccessibilityEvent(eventType);
    	  }
      } else {
          super.sendAccessibilityEvent(eventType);
      }
    }

	   
	   public void setLinkProperties(ListViewController listViewController, TableRowData rowData) {
		   this.listViewController = listViewController;
		   this.rowData = rowData;
	   }

	    @Override
	    protected void onCreateContextMenu(ContextMenu menu) {
	    	// Runs only with TalkBack on and row JSON that has a links entry. Otherwise the menu
	    	// is left as the base class builds it.
	    	if (ApiInstance.isTalkbackEnabled() && rowData != null && rowData.rawData != null && rowData.rawData.has("links")) {
	    		MainActivity.mainActivity.contextMenuOpen = true;
	    		
		    	menu.clear();
		    	SubMenu linksMenu = menu.addSubMenu("Links");
		    	
				  try {
					  // Each entry needs url and string. A JSON error stops adding items but keeps
					  // those already added.
					  final JSONArray links = rowData.rawData.getJSONArray("links");

					  if (links.length() > 0) {
						  for (int i = 0; i < links.length(); i++) {
							  final String linkURL = links.getJSONObject(i).getString("url");
							  final String linkText = links.getJSONObject(i).getString("string");

							  // "http://bold" marks bold text rather than a real link
							  if (!linkURL.equals("http://bold")) {
							  linksMenu.add(linkText)
							  .setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
								 @Override
								public boolean onMenuItemClick(MenuItem item) {
									// Uses the controller passed to setLinkProperties. Returning
									// false leaves the click unconsumed.
									listViewController.openUrl(linkURL);
									return false;
								}
							  });
							  }
						  }
					 }
				  } catch (JSONException e) { }
	    	}

	    	super.onCreateContextMenu(menu);
	    	// Announced each time a context menu is created, with or without links.
	    	this.announceForAccessibility("Menu Open");
	    }
}
