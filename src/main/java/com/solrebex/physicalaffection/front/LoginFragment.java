/*
 * Signs the user in through the API, stores the credentials and returned token, then asks the API
 * for partner data before moving the activity to the couple screen. On success, login and register
 * both end in onLogin. onLogin's partner call saves the partner's username, distance and
 * manipulation flag. Only when location permission is already held does it rebuild the menu, start
 * the coupling services, clear the back stack and open RealCoupleFragment. Each response arrives
 * through one of two Consumer callbacks: one for a parsed JSON body and one for an integer error
 * code.
 */
package com.solrebex.physicalaffection.front;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.solrebex.physicalaffection.R;
import com.solrebex.physicalaffection.back.API;
import com.solrebex.physicalaffection.back.Consumer;
import com.solrebex.physicalaffection.back.Logger;
import com.solrebex.physicalaffection.back.Storage;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginFragment extends NamedFragment {
    /**
     * Used as this fragment's tag through getTitleResource; MainActivity.populateMenu looks the
     * fragment up by the name built from it so an existing instance is reused.
     */
    public static int TITLE = R.string.title_login;

    private Storage storage;

    private EditText etUsername;
    private EditText etPassword;

    public LoginFragment() {}

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        View v = inflater.inflate(R.layout.fragment_login, container, false);

        storage = new Storage(getContext());

        etUsername = (EditText) v.findViewById(R.id.etLoginUsername);
        etPassword = (EditText) v.findViewById(R.id.etLoginPassword);

        Button btnLogin = (Button) v.findViewById(R.id.btnLogin);

        btnLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                login(etUsername.getText().toString(), etPassword.getText().toString());
            }
        });

        Button btnRegister = (Button) v.findViewById(R.id.btnRegister);
        // The register button is hidden, so register can only be reached if the visibility is
        // changed; its listener stays wired.
        btnRegister.setVisibility(View.GONE);
        btnRegister.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                register(etUsername.getText().toString(), etPassword.getText().toString());
            }
        });

        return v;
    }

    /**
     * Must run after storage.setToken, because the partner request sends the token read back from
     * storage.
     */
    private void onLogin() {
        API.getAPI(getContext()).partner(storage.getToken(), new Consumer<JSONObject>() {
            @Override
            public void accept(JSONObject jsonObject) {
                try {
                    // getBoolean throws JSONException when the key is missing or not a boolean;
                    // the catch below then logs the raw response.
                    boolean success = jsonObject.getBoolean("success");
                    if (success) {
                        boolean isCoupled = jsonObject.getBoolean("couple");
                        // If the account is not coupled, or success is false, the user stays on
                        // the login screen and nothing is shown.
                        if (isCoupled) {
                            String username = jsonObject.getString("username");
                            storage.setPartnerUsername(username);

                            double distance = jsonObject.getDouble("distance");
                            // The JSON double is narrowed to float to fit Storage's distance
                            // setter; CoupleFragment later shows it with Float.toString.
                            storage.setPartnerDistance((float) distance);

                            boolean isManipulation = jsonObject.getBoolean("is_manipulation");
                            storage.setIfManipulation(isManipulation);

                            // If permission is missing, the prompt is shown instead, and
                            // MainActivity.onRequestPermissionsResult performs the same start,
                            // clear, menu and fragment steps once it is granted.
                            if (!MainActivity.needsPermissions(getActivity())) {
                                MainActivity.populateMenu(getActivity());

                                MainActivity.startCouplingServices(getActivity());
                                // The back stack is cleared first, so pressing Back from the
                                // couple screen does not return to this login form.
                                MainActivity.clearBackstack(getActivity());
                                MainActivity.beginFragment(getActivity(), new RealCoupleFragment());

                                Logger.d(getContext(), "PA//Login", "Starting location service on login");
                            }
                        }

                    }
                } catch (JSONException e) {
                    Logger.e(getContext(), "PA//Partner", jsonObject.toString());
                }
            }
        }, new Consumer<Integer>() {
            @Override
            public void accept(Integer integer) {
                Logger.d(getContext(), "PA//Partner", integer.toString());
            }
        });
    }

    private void login(final String username, final String password) {
        API.getAPI(getContext()).login(username, password, new Consumer<JSONObject>() {
            @Override
            public void accept(JSONObject jsonObject) {
                try {
                    // Login counts as successful when a token is present, not from a success flag;
                    // otherwise the "errors" value becomes the toast text.
                    boolean success = jsonObject.has("token");
                    if (success) {
                        hideKeyboard();

                        String token = jsonObject.getString("token");

                        // The username, password and token are all saved before onLogin reads the
                        // token back from storage.
                        storage.setCredentials(username, password);
                        storage.setToken(token);

                        onLogin();
                    } else {
                        Toast.makeText(getContext(), jsonObject.getString("errors"), Toast.LENGTH_LONG).show();
                    }
                } catch (JSONException e) {
                    Logger.e(getContext(), "PA//Login", jsonObject.toString());
                }
            }
        }, new Consumer<Integer>() {
            @Override
            public void accept(Integer errorCode) {
                // The error consumer gets an integer code, which is logged after a generic failure
                // toast.
                Toast.makeText(getContext(), R.string.login_failure, Toast.LENGTH_LONG).show();
                Logger.d(getContext(), "PA//Login", errorCode.toString());
            }
        });
    }

    private void register(final String username, final String password) {
        API.getAPI(getContext()).register(username, password, new Consumer<JSONObject>() {
            @Override
            public void accept(JSONObject jsonObject) {
                try {
                    // Unlike login, registration checks an explicit success flag and reads its
                    // message from "error".
                    boolean success = jsonObject.getBoolean("success");
                    if (success) {
                        hideKeyboard();

                        Toast.makeText(getContext(), R.string.registration_success, Toast.LENGTH_LONG).show();

                        storage.setCredentials(username, password);
                        storage.setToken(jsonObject.getString("token"));

                        onLogin();
                    } else {
                        Toast.makeText(getContext(), jsonObject.getString("error"), Toast.LENGTH_LONG).show();
                    }
                } catch (JSONException e) {
                    Logger.e(getContext(), "PA//Register", e.getMessage());
                }
            }
        }, new Consumer<Integer>() {
            @Override
            public void accept(Integer integer) {
                // Code 409 is reported as an existing username; every other code gets the generic
                // registration failure message.
                if (integer == 409) {
                    Toast.makeText(getContext(), R.string.register_user_exists, Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(getContext(), R.string.registration_failure, Toast.LENGTH_LONG).show();
                }
                Logger.d(getContext(), "PA//Register", integer.toString());
            }
        });
    }

    private void hideKeyboard() {
        InputMethodManager inputManager = (InputMethodManager)
                getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        // Uses the focused view's window token, and passes null when nothing has focus.
        inputManager.hideSoftInputFromWindow((null == getActivity().getCurrentFocus()) ? null :
                        getActivity().getCurrentFocus().getWindowToken(),
                InputMethodManager.HIDE_NOT_ALWAYS
        );
    }

    @Override
    public int getTitleResource() {
        return TITLE;
    }
}
