/*
 * Sends the app's requests to one backend over HTTPS and turns each outcome into a callback. Every
 * public method builds a JSON body and, when given a token, an Authorization header, then hands
 * both to request. request wraps them in a POST and queues it on one Volley queue. A success
 * passes the parsed JSON object to onSuccess. A failure reaches onError as an HTTP status or as a
 * negative code from Error. One shared instance, made by getAPI, keeps the first Context it is
 * given; that context loads the bundled keystore the TLS layer trusts and shows the error toasts.
 */
package com.solrebex.physicalaffection.back;

import android.annotation.SuppressLint;
import android.content.Context;
import android.location.Location;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.solrebex.physicalaffection.R;
import com.android.volley.NetworkError;
import com.android.volley.NetworkResponse;
import com.android.volley.NoConnectionError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.Volley;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Calls are asynchronous. Each public method returns once the request is queued, and Volley
 * delivers the callbacks later on the main thread.
 */
public class API {

    /////////////////////////////////////////////////////////////////////////////////////////
    // API methods

    public void register(String username, String password,
                         Consumer<JSONObject> onSuccess, Consumer<Integer> onError) {
        String url = BASE + "/register";

        try {
            JSONObject data = new JSONObject();
            data.put(JsonConstants.USERNAME, username);
            data.put(JsonConstants.PASSWORD, password);
            // With null headers, this request carries no Authorization entry; the username and
            // password travel only in the JSON body.
            request(null, data, url, onSuccess, onError);
        } catch (JSONException e) {
            // A JSONException here is only logged. The request is never queued and neither
            // callback runs, so a caller waiting on onSuccess or onError gets no answer.
            Logger.e(_context, "PA//API", e.getMessage());
        }
    }

    public void login(String username, String password,
                      Consumer<JSONObject> onSuccess, Consumer<Integer> onError) {
        String url = BASE + "/token";
        try {
            JSONObject data = new JSONObject();
            data.put(JsonConstants.USERNAME, username);
            data.put(JsonConstants.PASSWORD, password);
            // Same body as register, sent to the token path; reading the reply, whose keys are
            // listed under the authentication responses in JsonConstants, is up to onSuccess.
            request(null, data, url, onSuccess, onError);
        } catch (JSONException e) {
            Logger.e(_context, "PA//API", e.getMessage());
        }
    }

    public void partner(String token,
                        Consumer<JSONObject> onSuccess, Consumer<Integer> onError) {
        String url = BASE + "/partner";
        Map<String, String> headers = authenticatedData(token);
        // Passes null as data, so the POST carries only the Authorization header and no JSON body.
        request(headers, null, url, onSuccess, onError);
    }

    public void updateLocation(String token, Location location,
                               Consumer<JSONObject> onSuccess, Consumer<Integer> onError) {
        String url = BASE + "/update_location";
        Map<String, String> headers = authenticatedData(token);
        try {
            JSONObject data = new JSONObject();
            // A null location still sends the request, with an empty JSON object as the body.
            // put(String, double) throws JSONException for NaN or infinite coordinates, which
            // drops the request in the catch below.
            if(location != null) {
                data.put(JsonConstants.LATITUDE, location.getLatitude());
                data.put(JsonConstants.LONGITUDE, location.getLongitude());
            }
            request(headers, data, url, onSuccess, onError);
        } catch (JSONException e) {
            Logger.e(_context, "PA//API", e.getMessage());
        }
    }

    public void checkForQuestionnaire(String token,
                                      Consumer<JSONObject> onSuccess, Consumer<Integer> onError) {
        String url = BASE + "/check_for_questionnaire";
        Map<String, String> headers = authenticatedData(token);
        // Like partner: a header-only POST with no body.
        request(headers, null, url, onSuccess, onError);
    }


    public void questionnaireResult(String token, Bundle bundle,
                                    Consumer<JSONObject> onSuccess, Consumer<Integer> onError) {
        String url = BASE + "/questionnaire_result";
        Map<String, String> headers = authenticatedData(token);

        System.out.println(bundle);

        try {
            JSONObject data = new JSONObject();
            // Bundle getters fall back on missing keys. getInt gives 0 and getBoolean gives false,
            // so an absent score is sent as 0 or false. getString gives null, and JSONObject.put
            // with a null value removes the key, so an absent timestamp or decline reason is left
            // out of the body. A null bundle throws NullPointerException, which the JSONException
            // catch does not handle.
            data.put(JsonConstants.INTERACTION_ID, bundle.getInt(JsonConstants.INTERACTION_ID));
            data.put(JsonConstants.NOTIFIED_AT, bundle.getString(JsonConstants.NOTIFIED_AT));
            data.put(JsonConstants.ACCEPTED, bundle.getBoolean(JsonConstants.ACCEPTED));
            data.put(JsonConstants.ACCEPTED_AT, bundle.getString(JsonConstants.ACCEPTED_AT));
            data.put(JsonConstants.SECURITY, bundle.getInt(JsonConstants.SECURITY));
            data.put(JsonConstants.INTIMACY, bundle.getInt(JsonConstants.INTIMACY));
            data.put(JsonConstants.STRESS, bundle.getInt(JsonConstants.STRESS));
            data.put(JsonConstants.VALENCE1, bundle.getInt(JsonConstants.VALENCE1));
            data.put(JsonConstants.VALENCE2, bundle.getInt(JsonConstants.VALENCE2));
            data.put(JsonConstants.YESNO1, bundle.getBoolean(JsonConstants.YESNO1));
            data.put(JsonConstants.YESNO2, bundle.getBoolean(JsonConstants.YESNO2));
            data.put(JsonConstants.YESNO3, bundle.getBoolean(JsonConstants.YESNO3));
            data.put(JsonConstants.YESNO4, bundle.getBoolean(JsonConstants.YESNO4));
            data.put(JsonConstants.MANIPULATION1, bundle.getInt(JsonConstants.MANIPULATION1));
            data.put(JsonConstants.MANIPULATION2, bundle.getInt(JsonConstants.MANIPULATION2));
            data.put(JsonConstants.DECLINE_REASON, bundle.getString(JsonConstants.DECLINE_REASON));
            request(headers, data, url, onSuccess, onError);
        } catch (JSONException e) {
            Logger.e(_context, "PA//API", e.getMessage());
        }
    }

    /////////////////////////////////////////////////////////////////////////////////////////
    // requesting

    private Map<String, String> authenticatedData(String token) {
        // Builds the one header this class adds, Authorization set to "Token " followed by the
        // token; for example, token abc gives "Token abc". A null token is not rejected: it
        // becomes the text "Token null".
        Map<String, String> data = new HashMap<>();
        data.put(JsonConstants.AUTHORIZATION, "Token " + token);
        return data;
    }

    private void request(final Map<String, String> headers,
                         final JSONObject data,
                         final String url,
                         final Consumer<JSONObject> onSuccess,
                         final Consumer<Integer> onError) {
        // Every endpoint is called with POST, whether or not there is a body. headers and data may
        // each be null and are passed to JsonAuthRequest as they are.
        JsonAuthRequest req = new JsonAuthRequest(
            Request.Method.POST, url, headers, data,
            new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    onSuccess.accept(response);
                }
            }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // In Volley, NoConnectionError is a subclass of NetworkError, so it must be tested
                // first. With the branches swapped, a missing connection would get the generic
                // network toast and code -2 instead of -1.
                if (error instanceof NoConnectionError) {
                    System.out.println(error);
                    error.printStackTrace();
                    // Only the two connectivity branches show a toast, through the shared static
                    // context, before calling onError. Server errors show nothing and leave any
                    // message to the caller.
                    Toast.makeText(_context, R.string.generic_no_connection_error, Toast.LENGTH_LONG).show();
                    onError.accept(Error.NO_CONNECTION.getCode());
                } else if (error instanceof NetworkError || error instanceof TimeoutError) {
                    Toast.makeText(_context, R.string.generic_network_error, Toast.LENGTH_LONG).show();
                    onError.accept(Error.NETWORK.getCode());
                } else {
                    // Any other error reports the server's HTTP status when a reply arrived; a 401
                    // reply, for example, calls onError(401). With no reply at all, the code is
                    // -3.
                    NetworkResponse response = error.networkResponse;
                    if (response != null) {
                        error.printStackTrace();
                        System.out.println();
                        onError.accept(response.statusCode);
                    } else {
                        onError.accept(Error.NO_RESPONSE.getCode());
                    }
                }
            }
        });
        addToRequestQueue(req);
    }

    /////////////////////////////////////////////////////////////////////////////////////////
    // enums

    private enum Error {
        /**
         * The codes are negative so they cannot clash with HTTP status codes, which are positive,
         * in the single Integer that onError receives.
         */
        NO_CONNECTION(-1),
        NETWORK(-2),
        NO_RESPONSE(-3);

        private int _code;

        Error(int code) {
            _code = code;
        }

        public int getCode() { return _code; }
    }

    /////////////////////////////////////////////////////////////////////////////////////////
    // network utilities

    private static API _api;
    /**
     * Static and set only in the constructor. Because getAPI builds the instance once, the Context
     * from its first call is used for toasts and resources for the life of the process.
     */
    private static Context _context;
    /**
     * Created in the constructor and reused by every request this instance sends.
     */
    private RequestQueue _queue;

    private API(Context context) {
        _context = context;
        // _context must be assigned first, because getRequestQueue builds the queue from
        // _context.getApplicationContext().
        _queue = getRequestQueue();
    }

    /**
     * Builds a TLS socket factory whose trust comes only from the BKS keystore in raw resource pa,
     * not from the system CA store. The keystore is read again on every call, and createConnection
     * calls this for every connection. Any failure along the way is rethrown as an AssertionError.
     */
    private SSLSocketFactory getSSLSocketFactory() {
        SSLSocketFactory sf = null;
        try {
            KeyStore trusted = KeyStore.getInstance("BKS");
            InputStream in = _context.getApplicationContext().getResources().openRawResource(R.raw.pa);
            try {
                // The stream is closed in finally, so it is released whether or not load succeeds.
                trusted.load(in, KEYSTORE_PASSWORD);
            } finally {
                in.close();
            }

            String tmfAlgorithm = TrustManagerFactory.getDefaultAlgorithm();
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(tmfAlgorithm);
            tmf.init(trusted);

            // The wrapper delegates to the first trust manager the factory returns.
            final TrustManager[] wrappedTrustManagers = getWrappedTrustManagers(tmf.getTrustManagers());

            SSLContext context = SSLContext.getInstance("TLS");
            // With no key managers, the client presents no certificate of its own; the null random
            // source makes the context use its default.
            context.init(null, wrappedTrustManagers, null);

            sf = context.getSocketFactory();

        } catch (Exception e) {
            throw new AssertionError(e);
        }
        return sf;
    }

    private TrustManager[] getWrappedTrustManagers(TrustManager[] trustManagers) {
        // Takes the first entry to be an X509TrustManager. If it is not, the cast throws
        // ClassCastException, which getSSLSocketFactory turns into an AssertionError.
        final X509TrustManager originalTrustManager = (X509TrustManager) trustManagers[0];
        return new TrustManager[]{
            new X509TrustManager() {
                @Override
                public X509Certificate[] getAcceptedIssuers() {
                    return originalTrustManager.getAcceptedIssuers();
                }

                @Override
                public void checkClientTrusted(X509Certificate[] certs, String authType) {
                    try {
                        if (certs != null && certs.length > 0) {
                            certs[0].checkValidity();
                        } else {
                            originalTrustManager.checkClientTrusted(certs, authType);
                        }
                    } catch (CertificateException e){
                        Log.w("checkClientTrusted", e.toString());
                    }
                }

                @Override
                public void checkServerTrusted(X509Certificate[] certs, String authType) throws CertificateException {
                    // The leaf certificate's dates are checked before chain validation, so an
                    // expired or not-yet-valid leaf fails with CertificateException and the
                    // handshake stops.
                    if (certs != null && certs.length > 0) {
                        certs[0].checkValidity();
                    }
                    // the chain must be trusted by the bundled keystore
                    originalTrustManager.checkServerTrusted(certs, authType);
                }
            }
        };
    }

    private HurlStack getHurlStack() {
        return new HurlStack() {
            @Override
            protected HttpURLConnection createConnection(URL url) throws IOException {
                // Expects an https URL. A plain http base would make super return a connection
                // that is not HTTPS, and this cast would throw ClassCastException.
                HttpsURLConnection httpsURLConnection = (HttpsURLConnection) super.createConnection(url);
                // An Exception from setting the factory or the verifier is only printed, and the
                // connection goes on with its defaults. An AssertionError from getSSLSocketFactory
                // is not an Exception, so it escapes this catch and the connection attempt.
                try {
                    httpsURLConnection.setSSLSocketFactory(getSSLSocketFactory());
                    httpsURLConnection.setHostnameVerifier(getHostnameVerifier());
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return httpsURLConnection;
            }
        };
    }

    private HostnameVerifier getHostnameVerifier() {
        return new HostnameVerifier() {
            @Override
            public boolean verify(String hostname, SSLSession session) {
                boolean result;
                String HOSTNAME = "203.0.113.10";
                if (hostname.equals(HOSTNAME)) {
                    result = true;
                } else {
                    HostnameVerifier hv = HttpsURLConnection.getDefaultHostnameVerifier();
                    result = hv.verify(hostname, session);
                }
                return result;
            }
        };
    }

    /**
     * synchronized so that two threads calling at the same moment cannot build two instances, each
     * with its own queue. Calls after the first ignore their context argument.
     */
    public static synchronized API getAPI(Context context) {
        if (_api == null) {
            _api = new API(context);
        }
        return _api;
    }

    private RequestQueue getRequestQueue() {
        if (_queue == null) {
            // The queue uses the custom HurlStack, so every request from this instance goes
            // through the keystore-based TLS setup above.
            _queue = Volley.newRequestQueue(_context.getApplicationContext(), getHurlStack());
        }
        return _queue;
    }

    private <T> void addToRequestQueue(Request<T> req) {
        getRequestQueue().add(req);
    }

    /////////////////////////////////////////////////////////////////////////////////////////
    // variables

    private char[] KEYSTORE_PASSWORD = "KEYSTORE_PASSWORD_PLACEHOLDER".toCharArray();
    /**
     * Every endpoint URL is this base plus a path such as "/token". The system property pa.base
     * points it at another server, such as the stand-in on this machine.
     */
    private static final String BASE = System.getProperty("pa.base", "https://203.0.113.10/pa");

    /////////////////////////////////////////////////////////////////////////////////////////
    // constants

    public static class JsonConstants {

        /**
         * One formatter shared by every parse and format below. SimpleDateFormat keeps state
         * between calls, so using it from several threads at once needs outside synchronisation.
         */
        public final static SimpleDateFormat DATE_FORMAT;
        static {
            @SuppressLint("SimpleDateFormat") SimpleDateFormat df =
                new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
            // Fixed to UTC, so a string written here and parsed back names the same instant
            // whatever the device's time zone. The pattern has no zone field, so both ends must
            // assume UTC.
            df.setTimeZone(TimeZone.getTimeZone("UTC"));
            DATE_FORMAT = df;
        }

        /**
         * Returns null when the text does not match the pattern, such as a value without the dot
         * and milliseconds; callers must check for null.
         */
        public static Date getDate(String dateString) {
            Date d = null;
            try {
                System.out.println(dateString);
                d = DATE_FORMAT.parse(dateString);
            } catch (ParseException ignored) { }
            return d;
        }

        public static String getDateString(Date date) {
            return DATE_FORMAT.format(date);
        }

        public static String getCurrentDateString() {
            // The current instant as UTC text, in the form getDate reads back.
            return getDateString(Calendar.getInstance().getTime());
        }

        // Authentication requests
        public static final String AUTHORIZATION = "Authorization";
        public static final String USERNAME = "username";
        public static final String PASSWORD = "password";

        // Authentication responses
        public static final String SUCCESS = "success";
        public static final String TOKEN = "token";

        // Partner responses
        public static final String USER = "user";
        public static final String COUPLE = "couple";
        public static final String START_CODE = "start_code";
        public static final String START_INTERACTION = "start_interaction";
        public static final String CYCLE_START = "cycle_start";
        public static final String SLIDERS = "sliders";
        public static final String YESNO_QUESTIONS = "yesno_questions";
        public static final String MANIPULATION_SLIDERS = "manipulation_sliders";
        public static final String DECLINE_CHOICES = "decline_choices";

        // Location requests
        public static final String PARTNER_LAT = "partner_lat";
        public static final String PARTNER_LON = "partner_lon";
        /**
         * The keys updateLocation writes its own coordinates under.
         */
        public static final String LATITUDE = "lat";
        public static final String LONGITUDE = "lon";

        // Location responses
        public static final String DISTANCE = "distance";

        // Questionnaire requests/responses
        public static final String INTERACTION_ID = "interaction_id";
        /**
         * These names double as Bundle keys. questionnaireResult reads each value from the Bundle
         * under the same name it writes to JSON, so the Bundle must be filled using these
         * constants.
         */
        public static final String NOTIFIED_AT = "notified_at";
        public static final String ACCEPTED = "accepted";
        public static final String ACCEPTED_AT = "accepted_at";
        public static final String SECURITY = "security";
        public static final String INTIMACY = "intimacy";
        public static final String STRESS = "stress";
        public static final String VALENCE1 = "valence1";
        public static final String VALENCE2 = "valence2";
        public static final String YESNO1 = "yesno1";
        public static final String YESNO2 = "yesno2";
        public static final String YESNO3 = "yesno3";
        public static final String YESNO4 = "yesno4";
        public static final String MANIPULATION1 = "manipulation1";
        public static final String MANIPULATION2 = "manipulation2";
        public static final String DECLINE_REASON = "decline_reason";

        // Other
        public static final String IS_MANIPULATION = "is_manipulation";
    }

    /////////////////////////////////////////////////////////////////////////////////////////

}
