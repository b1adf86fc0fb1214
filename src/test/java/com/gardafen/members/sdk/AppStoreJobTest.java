/*
 * Checks the app-mode data store end to end. DbData.initDb is called with SQLCipher's native
 * loading stubbed out, and the store must then be the active ApiInstance.data. Building a
 * URLResponse from a screens JSON is expected to save the screens, and reading "Home" back by name
 * must rebuild its controller name, params, fields, action and conditional fields.
 */
package com.gardafen.members.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.gardafen.members.sdk.api.URLResponse;
import com.gardafen.members.sdk.data.Screen;

import net.sqlcipher.database.SQLiteDatabase;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * The app-mode store: DbData.initDb installs the encrypted ORM store, and a screens answer is
 * saved through it and read back by name with its fields, action and conditionals.
 */
@Config(shadows = AppStoreJobTest.NoNativeLibs.class, instrumentedPackages = "net.sqlcipher.database")
public class AppStoreJobTest extends JobTestBase {

    /** SQLCipher's native libraries can't load on the JVM; the ORM stand-in opens its database without them. */
    @Implements(value = SQLiteDatabase.class, isInAndroidSdk = false)
    public static class NoNativeLibs {
        /**
         * A no-op loadLibs lets the encrypted database open on the JVM, where the native libraries
         * can't be loaded.
         */
        @Implementation
        protected static void loadLibs(Context context) {
        }
    }

    @Test
    public void screenIsStoredAndReadBackByName() throws Exception {
        // initDb must run before the response is built, because the response's screens are written
        // to whichever store is active.
        DbData.initDb(app);
        assertTrue(ApiInstance.data instanceof DbData);

        URLResponse response = new URLResponse(app, new JSONObject("{\"screens\":[{\"name\":\"Home\","
                + "\"osController\":{\"iOS\":\"MyGardafenViewController\"},\"params\":\"TDScreenOptionIsTopCard\","
                + "\"fields\":[{\"name\":\"hello\",\"type\":\"label\",\"text\":\"Hi\"},"
                + "{\"name\":\"next\",\"type\":\"button\",\"action\":{\"type\":\"url\",\"value\":\"screens/dashboard\",\"data\":{\"step\":\"2\"}}}],"
                + "\"conditionals\":[{\"fieldName\":\"hello\",\"type\":\"equals\",\"value\":\"Hi\",\"fields\":[{\"name\":\"more\",\"type\":\"label\"}]}]}]}"));

        Screen stored = ApiInstance.data.getScreenByName("Home");
        // The screen read back is a different object from the parsed one, so it was rebuilt from
        // the store and not handed back from memory.
        assertNotSame(response.responseScreens.get(0), stored);
        assertEquals("MyGardafenViewController", stored.osController);
        // A single params string is read back as a one-element list.
        assertEquals("[TDScreenOptionIsTopCard]", stored.params.toString());
        assertEquals(2, stored.fields.size());
        assertEquals("Hi", stored.fields.get(0).text);
        assertEquals("screens/dashboard", stored.fields.get(1).action.value);
        // The action's data object survives storage as JSON that can still be read by key.
        assertEquals("2", stored.fields.get(1).action.data.getString("step"));
        assertEquals("more", stored.conditionals.get(0).fields.get(0).name);
    }
}
