/*
 * Checks how the host's keys pick the backend: test keys with an environment name set the static
 * GardafenAPI.tasBaseUrl, and a production key set on a fresh client uses the production URL
 * resource, stores the key as the API token and turns video demo mode off.
 */
package com.gardafen.members.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.gardafen.members.sdk.api.GardafenAPI;

import org.junit.Test;

/** The host configures the SDK; the key and environment choose the backend the client talks to. */
public class ConfigureJobTest extends JobTestBase {

    @Test
    public void testKeyPicksTheStageHost() {
        gardafen.setTestApiKey(API_KEY, "QA-2");
        assertEquals("https://mobile-api-qa2.sdkvendor.example", GardafenAPI.tasBaseUrl);
        gardafen.setTestApiKey(API_KEY, "Sales");
        assertEquals("https://mobile-sales.sdkvendor.example", GardafenAPI.tasBaseUrl);
        // The third argument true selects a different host form for the same environment name.
        gardafen.setTestApiKey(API_KEY, "sales", true);
        assertEquals("https://sales-mobile-api.dev.us3.sdkvendor.example", GardafenAPI.tasBaseUrl);
        // An unrecognized environment name leaves the previously chosen URL in place.
        gardafen.setTestApiKey(API_KEY, "--");
        assertEquals("https://sales-mobile-api.dev.us3.sdkvendor.example", GardafenAPI.tasBaseUrl);
    }

    @Test
    public void productionKeyBuildsTheClientOnTheProductionUrlAndEndsDemoMode() throws Exception {
        gardafen.setVideoDemoMode(true);
        assertTrue(gardafen.isVideoDemoModeActive());

        // a host whose first key is the production key: the client is built then
        clearStatic(GardafenAPI.class, "instance");
        gardafen.setApiKey("production-key");
        assertEquals(app.getString(R.string.production_tas_base_url), GardafenAPI.tasBaseUrl);
        assertEquals("production-key", GardafenAPI.gardafenApiToken);
        assertFalse(gardafen.isVideoDemoModeActive());
        // Demo mode is static, so it is reset to false here for later tests.
        gardafen.setVideoDemoMode(false);
    }
}
