/*
 * Checks the SDK's session state around loginWithToken and logout against the fake backend. After
 * a successful login, the static logged-in flag, the JWT domain fields, the current user and the
 * display brand all reflect the member; logout clears them and resets the registration status.
 * Failed logins leave the member logged out and set a status that depends on the reason.
 */
package com.gardafen.members.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.gardafen.members.backend.BackendModel;
import com.gardafen.members.sdk.Gardafen.TDRegistrationStatus;

import org.junit.Test;

/** A member signs in with the partner's SSO token and signs out. */
public class SignInJobTest extends JobTestBase {

    @Test
    public void memberSignsInWithTokenAndOut() {
        BackendModel.Member ada = backend.addMember("token-ada", "Ada", "Lovelace");
        Outcome outcome = new Outcome();
        gardafen.loginWithToken("token-ada", outcome);
        assertEquals("ok", await(outcome));

        assertTrue(Gardafen.isLoggedIn());
        assertEquals(TDRegistrationStatus.TDRegistrationStatusRegistered, gardafen.getRegistrationStatus());
        // The token belongs to the "Member" domain, and its domain id is the member's id, the same
        // value that currentUser reports.
        assertEquals("Member", ApiInstance.gardafenAPI.jwt.domain);
        assertEquals(ada.memberId, ApiInstance.gardafenAPI.jwt.domainId);
        assertEquals(ada.memberId, ApiInstance.currentUser.getMemberID());
        assertEquals("Ada", ApiInstance.currentUser.getFirstName());
        assertEquals(backend.displayBrand, Gardafen.getDisplayBrand());

        // logout acts at once: the checks right after it need no wait.
        gardafen.logout();
        assertFalse(Gardafen.isLoggedIn());
        assertNull(ApiInstance.currentUser);
        assertEquals(TDRegistrationStatus.TDRegistrationStatusUnknown, gardafen.getRegistrationStatus());
    }

    @Test
    public void unknownAndUnregisteredTokensFail() {
        Outcome unknown = new Outcome();
        gardafen.loginWithToken("token-nobody", unknown);
        // Both refusals report code 0; they differ only in the message and the registration
        // status.
        assertEquals("fail 0 Member not valid.", await(unknown));
        assertEquals(TDRegistrationStatus.TDRegistrationStatusNotValid, gardafen.getRegistrationStatus());

        backend.addUnregisteredMember("token-new", "Grace", "Hopper");
        Outcome unregistered = new Outcome();
        gardafen.loginWithToken("token-new", unregistered);
        assertEquals("fail 0 Member not registered.", await(unregistered));
        // After two refused logins in a row, the status reflects the latest one, and nobody is
        // logged in.
        assertEquals(TDRegistrationStatus.TDRegistrationStatusNotRegistered, gardafen.getRegistrationStatus());
        assertFalse(Gardafen.isLoggedIn());
    }
}
