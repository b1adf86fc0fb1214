/*
 * Checks how the SDK reads backend answers on the start path. makeApiCall returns a pair whose
 * first item tells success and whose second is the JSON body or an Error; JWT reads the
 * authentication object; URLResponse turns a screens answer into Screen objects that
 * ApiInstance.data also holds. The first test talks to the test backend, while the second builds
 * its answer by hand and makes no call.
 */
package com.gardafen.members.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.util.Pair;

import com.gardafen.members.sdk.api.Error;
import com.gardafen.members.sdk.api.GardafenAPI;
import com.gardafen.members.sdk.api.JWT;
import com.gardafen.members.sdk.api.URLResponse;
import com.gardafen.members.sdk.data.Field;
import com.gardafen.members.sdk.data.Screen;

import org.json.JSONObject;
import org.junit.Test;

import java.util.HashMap;

/** The rules the start path rests on: answers, tokens and screens as the SDK reads them. */
public class StartPathRulesJobTest extends JobTestBase {

    @Test
    public void apiCallAnswersSuccessAndErrorFromTheBackend() throws Exception {
        backend.addMember("token-ada", "Ada", "Lovelace");
        HashMap<String, Object> params = new HashMap<>();
        params.put("sso_token", "token-ada");
        // A POST to token_login with Ada's SSO token succeeds, and the pair's second item is the
        // JSON body holding the authentication object.
        Pair<Boolean, JSONObject> ok = ApiInstance.gardafenAPI.makeApiCall(GardafenAPI.HTTPMethod.POST, "authentication/token_login", params, false);
        assertTrue(ok.first);
        JSONObject authentication = ok.second.getJSONObject("authentication");

        // the session token is read from the authentication object
        JWT jwt = new JWT(authentication);
        // jwt_token becomes token and domain_id becomes domainId; the domain reads Member for a
        // member's session.
        assertEquals(authentication.getString("jwt_token"), jwt.token);
        assertEquals("Member", jwt.domain);
        assertEquals(authentication.getInt("domain_id"), jwt.domainId);

        // an error answer carries the HTTP code and the body's "error"
        Pair<Boolean, Error> denied = ApiInstance.gardafenAPI.makeApiCall(GardafenAPI.HTTPMethod.GET, "members_consultations", new HashMap<String, Object>(), false);
        // The consultations GET is refused with 401; the Error carries that status as code and the
        // body's error text as errorString.
        assertFalse(denied.first);
        assertEquals(401, denied.second.code);
        assertEquals("Your session has expired. Please log in again.", denied.second.errorString);
    }

    @Test
    public void screensAnswerBecomesTheSdksScreensWithFieldsActionsAndConditionals() throws Exception {
        // One Home screen with a label and a button whose url action carries data, a conditional
        // that adds the field more when hello equals Hi, a hidden member_id field, and one
        // top-level pop_flow action.
        JSONObject answer = new JSONObject("{\"show_screens\":true,\"screens\":[{\"name\":\"Home\","
                + "\"osController\":{\"iOS\":\"MyGardafenViewController\",\"android\":\"x\"},"
                + "\"fields\":[{\"name\":\"hello\",\"type\":\"label\",\"text\":\"Hi\"},"
                + "{\"name\":\"next\",\"type\":\"button\",\"action\":{\"type\":\"url\",\"value\":\"screens/dashboard\",\"data\":{\"step\":\"2\"}}}],"
                + "\"conditionals\":[{\"fieldName\":\"hello\",\"type\":\"equals\",\"value\":\"Hi\",\"fields\":[{\"name\":\"more\",\"type\":\"label\"}]}],"
                + "\"hiddenFields\":{\"member_id\":\"7\"}}],\"actions\":[{\"type\":\"pop_flow\"}]}");
        // Building the URLResponse also registers its screens, so getScreenByName returns the very
        // same object.
        URLResponse response = new URLResponse(app, answer);

        assertTrue(response.shouldShowScreens());
        Screen home = response.responseScreens.get(0);
        assertSame(home, ApiInstance.data.getScreenByName("Home"));
        // osController is taken from the iOS entry, not from the android one, which holds x.
        assertEquals("MyGardafenViewController", home.osController);
        assertEquals("Hi", home.fields.get(0).text);
        Field next = home.fields.get(1);
        assertEquals("url", next.action.type);
        assertEquals("screens/dashboard", next.action.value);
        assertEquals("2", next.action.data.getString("step"));
        assertEquals("hello", home.conditionals.get(0).fieldName);
        assertEquals("more", home.conditionals.get(0).fields.get(0).name);
        // A hidden field becomes an entry whose text is its value, here 7 for member_id.
        assertEquals("7", home.hiddenFields.get(0).text);
        assertEquals("pop_flow", response.responseActions.get(0).type);
    }
}
