/*
 * The host's branding hooks are set before the member logs in and opens the dashboard. The test
 * then checks their effects on the running activity. The custom header view is kept in the static
 * ApiInstance.headerView, and the SDK content is pushed down by the header's height. Progress
 * callbacks carry that same header view, and the error banner takes the host's error color. Back
 * closes only the banner, while exit() finishes the activity. The settings live in static state,
 * so the @After method resets them for later tests.
 */
package com.gardafen.members.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.gardafen.members.sdk.controllers.SettingsLandingViewController;
import com.gardafen.members.sdk.views.FormTextFieldContainer;

import org.junit.After;
import org.junit.Test;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** The host brands the SDK, puts its own header above it, follows its progress, and dismisses it. */
public class BrandEmbedJobTest extends JobTestBase {

    /**
     * Colors, header, listener and the static header view would otherwise leak into the next test
     * in the same JVM.
     */
    @After
    public void dropBranding() {
        gardafen.setColors(null, null, null, null);
        gardafen.setCustomHeader(0, 0, false);
        gardafen.setProgressStatusListener(null);
        ApiInstance.headerView = null;
    }

    @Test
    public void sdkShowsUnderTheHostsHeaderInItsColorsAndCloses() {
        int errorColor = Color.rgb(200, 30, 30);
        // The fourth argument is the error color, which the banner background is compared with
        // further down.
        gardafen.setColors(Color.rgb(10, 20, 120), null, null, errorColor);
        gardafen.setCustomHeader(56, android.R.layout.simple_list_item_1);
        List<View> progressViews = new ArrayList<>();
        gardafen.setProgressStatusListener((view, progress) -> progressViews.add(view));
        login("token-ada", "Ada", "Lovelace");
        MainActivity activity = opened(gardafen::dashboard);

        // the host's header sits above the SDK's content, which starts below it
        View header = ApiInstance.headerView;
        assertNotNull(header);
        assertSame(activity, header.getContext());
        // The header height is given in dp and applied in pixels. For example, 56 dp becomes 56 at
        // density 1.0 and 112 at density 2.0.
        int height = Math.round(56 * activity.getResources().getDisplayMetrics().density);
        assertEquals(height, header.getLayoutParams().height);
        assertEquals(height, ((ViewGroup.MarginLayoutParams) activity.mainLayoutContainer.getLayoutParams()).topMargin);

        // moving to another screen reports progress with the header view
        ScreenEngineJobTest.tap(activity, "Account settings");
        idleUntil(() -> activity.navigationController.getTopController() instanceof SettingsLandingViewController);
        // Idling the main looper for two seconds lets delayed progress callbacks run before the
        // list is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertFalse(progressViews.isEmpty());
        assertSame(header, progressViews.get(progressViews.size() - 1));

        // an error banner in the host's error color
        ScreenEngineJobTest.tap(activity, "Profile");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        ((FormTextFieldContainer) activity.navigationController.getTopController().fields.get("email")).editTextView.setText("ada");
        ScreenEngineJobTest.tap(activity, "Save");
        idleUntil(() -> "Enter a valid email address.".equals(activity.errorView.getText().toString()));
        assertEquals(errorColor, ((ColorDrawable) activity.errorView.getBackground()).getColor());

        // back closes the banner; the host's exit() closes the SDK
        gardafen.onBackPressed();
        // With a banner showing, the first back only dismisses it, so the activity is not
        // finishing yet.
        assertFalse(activity.isFinishing());
        gardafen.exit();
        assertTrue(activity.isFinishing());
    }
}
