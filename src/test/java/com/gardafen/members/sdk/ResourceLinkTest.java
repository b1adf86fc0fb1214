/*
 * Under Robolectric, checks that the R ids and the packaged resources agree. The isProduction id
 * is pinned to a fixed value, the boolean under it reads false, and the SDK reports version 1.0.0.
 * No fake backend is involved.
 */
package com.gardafen.members.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The aapt-built resources answer under the first commit's R.java ids. */
@RunWith(RobolectricTestRunner.class)
public class ResourceLinkTest {

    @Test
    public void resourcesAnswerUnderRJavaIds() {
        Context context = RuntimeEnvironment.getApplication();
        // Comparing the id with a literal makes any renumbering of resources fail here first.
        assertEquals(2131034124, R.bool.isProduction);
        assertFalse(context.getResources().getBoolean(R.bool.isProduction));
        assertEquals("1.0.0", Gardafen.getInstance(context).getVersion());
    }
}
