/*
 * Robolectric tests of the login screen, driven through StudyStub, a JUnit rule whose static
 * helpers log in against a stub server, stop that server and poll a condition with await. The
 * server reply arrives asynchronously, so each test first waits for the resulting fragment, toast
 * or stored token. Only then does it check Storage, the job scheduler and the drawer header.
 */
package com.solrebex.physicalaffection.front;

import android.view.View;
import android.widget.EditText;

import com.solrebex.physicalaffection.R;
import com.solrebex.physicalaffection.StudyStub;
import com.solrebex.physicalaffection.back.Storage;
import com.solrebex.physicalaffection.back.locationcheck.LocationCheckSchedulerJobService;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import static com.solrebex.physicalaffection.StudyStub.await;
import static com.solrebex.physicalaffection.StudyStub.storage;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class LoginFragmentTest {

    /**
     * The rule prepares the stub for every test, and the static login and storage() helpers used
     * below act on it.
     */
    @Rule
    public final StudyStub stub = new StudyStub();

    @Test
    public void loginStoresThePartnerStartsTheServicesAndOpensTheCoupleScreen() throws Exception {
        final MainActivity activity = StudyStub.login("alice", "secret");
        await(() -> MainActivityTest.shown(activity) instanceof RealCoupleFragment);
        Storage storage = storage();
        assertEquals("bob", storage.getPartnerUsername());
        // A delta of 0 means the stored float must equal -1 exactly, not just come close.
        assertEquals(-1, storage.getPartnerDistance(), 0);
        assertTrue(storage.isManipulation());
        // No value anywhere in the "DEF" preferences file may equal the password, so a successful
        // login must not leave it stored there as plain text.
        assertFalse(activity.getSharedPreferences("DEF", 0).getAll().containsValue("secret"));
        assertTrue(LocationCheckSchedulerJobService.isScheduled(activity));
        assertEquals(activity.getString(R.string.navbar_paired, "bob"), MainActivityTest.header(activity, R.id.tvNavStatus));
    }

    @Test
    public void aWrongPasswordShowsTheServersMessageAndNoServerShowsNoConnection() throws Exception {
        MainActivity activity = StudyStub.login("alice", "wrong");
        await(() -> ShadowToast.showedToast("Unable to log in with provided credentials."));
        assertNull(storage().getToken());

        // With the stub stopped, the same button must fail for lack of a connection. Both the
        // connection toast and the general login failure toast are expected, and the token stays
        // unset.
        StudyStub.stop();
        activity.findViewById(R.id.btnLogin).performClick();
        await(() -> ShadowToast.showedToast(activity.getString(R.string.generic_no_connection_error)));
        assertTrue(ShadowToast.showedToast(activity.getString(R.string.login_failure)));
        assertNull(storage().getToken());
    }

    @Test
    public void theHiddenRegisterButtonRegistersANewNameAndRefusesATakenOne() throws Exception {
        MainActivity activity = StudyStub.login("erin", "secret");
        View register = activity.findViewById(R.id.btnRegister);
        // The button is GONE, yet performClick still runs its listener, which is how the test
        // reaches registration.
        assertEquals(View.GONE, register.getVisibility());
        register.performClick();
        await(() -> storage().getToken() != null);
        assertEquals("erin", storage().getUsername());

        ((EditText) activity.findViewById(R.id.etLoginUsername)).setText("alice");
        register.performClick();
        await(() -> ShadowToast.showedToast(activity.getString(R.string.register_user_exists)));
    }
}
