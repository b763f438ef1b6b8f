/*
 * Checks the error codes API reports, using a partner request with a token the stub does not know:
 * the server's HTTP status while the stub runs, -1 and a no-connection toast with nothing
 * listening, and -2 and a network-error toast with a socket that never replies.
 */
package com.solrebex.physicalaffection.back;

import com.solrebex.physicalaffection.R;
import com.solrebex.physicalaffection.StudyStub;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.net.ServerSocket;

import static com.solrebex.physicalaffection.StudyStub.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class APITest {
    private final Integer[] error = new Integer[1];

    @Rule
    public final StudyStub stub = new StudyStub();

    /**
     * Resets the shared slot, sends the request and pumps the looper until the error callback has
     * filled the slot.
     */
    private int partnerError() throws InterruptedException {
        error[0] = null;
        API.getAPI(RuntimeEnvironment.getApplication()).partner("unknown", json -> { }, code -> error[0] = code);
        await(() -> error[0] != null);
        return error[0];
    }

    @Test
    public void errorsAreTheServersHttpStatusOrNegativeCodes() throws Exception {
        // The stub answers the unknown token with status 401.
        assertEquals(401, partnerError());

        StudyStub.stop();
        // With the stub stopped, nothing listens on the port.
        assertEquals(-1, partnerError());
        assertTrue(ShadowToast.showedToast(RuntimeEnvironment.getApplication().getString(R.string.generic_no_connection_error)));

        // a server that takes the connection and never answers
        try (ServerSocket silent = new ServerSocket(StudyStub.port())) {
            assertEquals(-2, partnerError());
            assertTrue(ShadowToast.showedToast(RuntimeEnvironment.getApplication().getString(R.string.generic_network_error)));
        }
    }
}
