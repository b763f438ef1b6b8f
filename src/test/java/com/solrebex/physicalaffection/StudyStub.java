/*
 * A JUnit rule that starts a local Python stub of the study server around each test, plus helpers
 * that drive the app against it under Robolectric. start records the stub's base URL in the
 * pa.base system property, launches the stub with fixed users, waits for its first output line and
 * clears API's cached instance; stop kills the process. The helpers pump the main looper for
 * Volley callbacks, log in through the UI, post another user's location and read the results the
 * stub prints.
 */
package com.solrebex.physicalaffection;

import android.Manifest;
import android.app.Application;
import android.location.Location;
import android.widget.EditText;

import com.solrebex.physicalaffection.back.API;
import com.solrebex.physicalaffection.back.Storage;
import com.solrebex.physicalaffection.front.MainActivity;

import org.json.JSONObject;
import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.util.function.BooleanSupplier;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Runs stubs/study_server.py for a test, with the couples alice and bob (manipulation group) and
 * carol and dave (control group), all with the password "secret". The port is chosen once a run,
 * since API reads it once. As a rule, it runs around each test.
 */
public class StudyStub extends ExternalResource {
    /**
     * Static, so the rule's own calls and direct start or stop calls from a test reach the same
     * process.
     */
    private static Process process;
    /**
     * The stub's merged output. nextResult goes on reading from where start stopped.
     */
    private static BufferedReader output;

    public static void start() throws Exception {
        // Kills any stub left from an earlier start, so a test can call start again to restart the
        // server.
        stop();
        if (System.getProperty("pa.base") == null) {
            try (ServerSocket socket = new ServerSocket(0)) {
                System.setProperty("pa.base", "https://127.0.0.1:" + socket.getLocalPort() + "/pa");
            }
        }
        // redirectErrorStream merges the stub's error output into the stream read below. The last
        // couple is given no group.
        process = new ProcessBuilder("python3", "stubs/study_server.py", "--port", String.valueOf(port()),
                "--user", "alice:secret", "--user", "bob:secret", "--user", "carol:secret", "--user", "dave:secret",
                "--couple", "alice,bob,manipulation", "--couple", "carol,dave").redirectErrorStream(true).start();
        output = new BufferedReader(new InputStreamReader(process.getInputStream()));
        // Blocks until the stub writes its first line, which is then discarded.
        output.readLine();
        // each test's app gets its own API and request queue
        ReflectionHelpers.setStaticField(API.class, "_api", null);
    }

    @Override
    protected void before() throws Exception {
        start();
    }

    @Override
    protected void after() {
        // ExternalResource runs this even when the test fails, so no stub outlives its test.
        stop();
    }

    public static void stop() {
        if (process != null) {
            process.destroy();
            try {
                // Waiting for the process to end ensures it has exited before a later start
                // launches a new stub on the same port.
                process.waitFor();
            } catch (InterruptedException e) {
                // Restores the interrupt flag. The process reference is still cleared below.
                Thread.currentThread().interrupt();
            }
            process = null;
        }
    }

    public static int port() {
        String base = System.getProperty("pa.base");
        return Integer.parseInt(base.substring(base.lastIndexOf(':') + 1, base.lastIndexOf('/')));
    }

    /** The next questionnaire result the stub received. */
    public static JSONObject nextResult() throws Exception {
        String line;
        // Skips every line without the prefix. If the stub's output ends first, readLine returns
        // null and the call throws NullPointerException.
        while (!(line = output.readLine()).startsWith("result ")) { }
        return new JSONObject(line.substring("result ".length()));
    }

    /** Runs the main looper, where Volley answers, until the condition holds. */
    public static void await(BooleanSupplier condition) throws InterruptedException {
        // At most 400 rounds of 25 ms, about 10 s. Each round idles the looper so queued Volley
        // responses get delivered.
        for (int i = 0; i < 400 && !condition.getAsBoolean(); i++) {
            shadowOf(getMainLooper()).idle();
            Thread.sleep(25);
        }
        // One last idle and check; the assertion fails the test once the time has run out.
        shadowOf(getMainLooper()).idle();
        assertTrue(condition.getAsBoolean());
    }

    /** Logs in through the login screen, with the location permission granted. */
    public static MainActivity login(String username, String password) throws InterruptedException {
        // Granted before the activity is created, so its permission checks already pass.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        // Idles the looper so the login screen is in place before its fields are looked up.
        shadowOf(getMainLooper()).idle();
        ((EditText) activity.findViewById(R.id.etLoginUsername)).setText(username);
        ((EditText) activity.findViewById(R.id.etLoginPassword)).setText(password);
        // Only starts the login; callers wait for its result themselves.
        activity.findViewById(R.id.btnLogin).performClick();
        return activity;
    }

    /** The phone of the given user sends its location. */
    public static void phoneAt(String username, double latitude, double longitude) throws InterruptedException {
        Application app = RuntimeEnvironment.getApplication();
        // One-element arrays let the lambdas store results that the await conditions then read.
        final String[] token = new String[1];
        // Logs this user in straight through API rather than the UI, to get their token. Every
        // stub user's password is secret.
        API.getAPI(app).login(username, "secret", json -> token[0] = json.optString("token"), code -> { });
        await(() -> token[0] != null);
        final boolean[] sent = new boolean[1];
        API.getAPI(app).updateLocation(token[0], location(latitude, longitude), json -> sent[0] = true, code -> { });
        await(() -> sent[0]);
    }

    public static Location location(double latitude, double longitude) {
        Location location = new Location("gps");
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        // Accuracy 5 and the current time are the values the tests compare other fixes against in
        // isBetterLocation.
        location.setAccuracy(5);
        location.setTime(System.currentTimeMillis());
        return location;
    }

    public static Storage storage() {
        // A fresh Storage over the test application on every call.
        return new Storage(RuntimeEnvironment.getApplication());
    }
}
