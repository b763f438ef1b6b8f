package com.solrebex.physicalaffection.front.interaction;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.solrebex.physicalaffection.R;
import com.solrebex.physicalaffection.back.API;
import com.solrebex.physicalaffection.back.Consumer;
import com.solrebex.physicalaffection.back.Logger;
import com.solrebex.physicalaffection.back.Storage;
import com.solrebex.physicalaffection.back.statuscheck.StatusChecker;

import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity responsible for dynamically changing the display for the user depending on the information received
 * by the toucher.
 */
public class InteractionActivity extends AppCompatActivity {
    private Type type;
    private Storage storage;
    private int step = 0;
    private Bundle bundle;
    private Button btnInteractionNext;

    private enum Type {
        START, ACCEPT, DECLINE
    }

    /**
     * A helper function that replaces the fragment shown in the interaction frame.
     *
     * @param activity the activity holding the interaction frame
     * @param f        The fragment that should begin
     */
    public static void beginFragment(FragmentActivity activity, Fragment f) {
        FragmentTransaction fragTrans = activity.getSupportFragmentManager().beginTransaction();
        fragTrans.replace(R.id.interactionFragmentFrame, f);
        fragTrans.commit();
    }


    /**
     * Static helper functions, allow for the fragment logic to be updated by the interplay between the fragments and
     * this activity
     *
     * @param fa     The activity currently loaded
     * @param bundle The data currently held by the interaction activity that should be sent to either api or the next
     *               fragment.
     */
    public static void enableNext(FragmentActivity fa, Bundle bundle) {
        ((InteractionActivity) fa).setBundle(bundle);
        ((InteractionActivity) fa).enableNext(true);
    }

    /**
     * Helper function that allows the activity to update the next button logic from within the fragment
     *
     * @param fa The activity that is currently loaded
     */
    public static void disableNext(FragmentActivity fa) {
        ((InteractionActivity) fa).enableNext(false);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_interaction);
        // sets the handle to storage
        storage = new Storage(this);

        // accesses the next button on the activity and sets up its click action
        btnInteractionNext = (Button) findViewById(R.id.btnInteractionNext);
        btnInteractionNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                nextStep(bundle);
            }
        });


        // initial entry point for processing the intent data
        /*
          Control flow:

          Activity starts
            The Intent is sent to its handler
            If the intent contains no information on which decision is being made, its a new toucher
              the boolean field is not present
              AcceptInteraction Fragment is shown, the data is attached to the fragment
            else
                the boolean value is present
                If the toucher is being accepted, show the sliders
                else
                  Show 'Why?' and then express reason in the list or manually.
         */
        handleIntent(getIntent());

        System.out.println("Oncreate: " + getIntent().getExtras());
    }

    /**
     * allows the calling fragment to set the data that needs to be sent to the fragment or api
     *
     * @param bundle The current bundle of information
     */
    public void setBundle(Bundle bundle) {
        this.bundle = bundle;
    }

    /**
     * allows for the next button to be enabled / disabled
     *
     * @param enabled The boolean on whether the button should be active or not
     */
    public void enableNext(boolean enabled) {
        btnInteractionNext.setEnabled(enabled);
    }

    /**
     * Behavior for when the next button is clicked, this block determines what the next step in the flow is,
     * and dynamically loads the section in.
     *
     * @param bundle The current bundle of information
     */
    public void nextStep(Bundle bundle) {
        Fragment fragment = null;
        switch (type) {
            case ACCEPT: {
                if (step == 0) {
                    step = 2;
                    fragment = new YesnoFragment();
                    if (storage.isManipulation()) {
                        step = 1;
                    } else {
                        btnInteractionNext.setText(R.string.send);
                    }

                } else if (step == 1) {
                    if (storage.isManipulation()) {
                        step = 2;
                        fragment = new ManipulationFragment();
                        btnInteractionNext.setText(R.string.send);
                    }
                } else if (step == 2) {
                    step = 3;
                    API.getAPI(this).questionnaireResult(
                            storage.getToken(), bundle,
                            new Consumer<JSONObject>() {
                                @Override
                                public void accept(JSONObject jsonObject) {
                                    try {
                                        boolean success = jsonObject.getBoolean("success");

                                        if (success) {
                                            // delay the next update until the new cycle starts
                                            if (jsonObject.has("cycle_start")) {
                                                long cycleStartAt = API.JsonConstants.getDate(
                                                        jsonObject.getString("cycle_start"))
                                                        .getTime();
                                                long updateTime = Calendar
                                                        .getInstance().getTimeInMillis();

                                                if (updateTime < cycleStartAt) {
                                                    storage.setUpdateTime(cycleStartAt);
                                                }
                                            }
                                            Logger.d(getApplicationContext(), "PA//Interaction",
                                                    "Sent accepted interaction");
                                            Toast.makeText(getApplicationContext(),
                                                    R.string.notification_toucher_success,
                                                    Toast.LENGTH_LONG).show();

                                            cancelNotification();
                                            finish();
                                        } else {
                                            // not sent: the same step may be sent again
                                            step = 2;
                                            Toast.makeText(getApplicationContext(),
                                                    R.string.notification_interaction_fail,
                                                    Toast.LENGTH_LONG).show();
                                        }
                                    } catch (JSONException e) {
                                        Logger.e(getApplicationContext(), "PA//Interaction",
                                                e.getMessage());
                                    }
                                }
                            },
                            new Consumer<Integer>() {
                                @Override
                                public void accept(Integer i) {
                                    step = 2;
                                    Toast.makeText(getApplicationContext(),
                                            R.string.notification_interaction_fail,
                                            Toast.LENGTH_LONG).show();
                                }
                            });
                }
                break;
            }

            case DECLINE: {
                if (step == 0) {
                    step = 1;

                    API.getAPI(this).questionnaireResult(
                            storage.getToken(), bundle,
                            new Consumer<JSONObject>() {
                                @Override
                                public void accept(JSONObject jsonObject) {
                                    try {
                                        boolean success = jsonObject.getBoolean("success");

                                        if (success) {

                                            if (jsonObject.has("cycle_start")) {
                                                long cycleStartAt = API.JsonConstants.getDate(
                                                        jsonObject.getString("cycle_start"))
                                                        .getTime();
                                                long updateTime = Calendar
                                                        .getInstance().getTimeInMillis();

                                                if (updateTime < cycleStartAt) {
                                                    storage.setUpdateTime(cycleStartAt);
                                                }
                                            }
                                            Logger.d(getApplicationContext(), "PA//Interaction",
                                                    "Sent declined interaction");
                                            Toast.makeText(getApplicationContext(),
                                                    R.string.notification_toucher_success,
                                                    Toast.LENGTH_LONG).show();

                                            cancelNotification();
                                            finish();
                                        } else {
                                            // not sent: the same step may be sent again
                                            step = 0;
                                            Toast.makeText(getApplicationContext(),
                                                    R.string.notification_interaction_fail,
                                                    Toast.LENGTH_LONG).show();
                                        }
                                    } catch (JSONException e) {
                                        Logger.e(getApplicationContext(), "PA//Interaction",
                                                e.getMessage());
                                    }
                                }
                            },
                            new Consumer<Integer>() {
                                @Override
                                public void accept(Integer i) {
                                    step = 0;
                                    Toast.makeText(getApplicationContext(),
                                            R.string.notification_interaction_fail,
                                            Toast.LENGTH_LONG).show();
                                }
                            });
                }

                break;
            }
            default: {
                boolean accepted = bundle.getBoolean("accepted");
                if (accepted) {
                    type = Type.ACCEPT;
                    fragment = new SlidersFragment();
                } else {
                    type = Type.DECLINE;
                    fragment = new DeclineFragment();
                    btnInteractionNext.setText(R.string.send);
                }
                break;
            }
        }
        if (fragment != null) {
            enableNext(false);
            fragment.setArguments(bundle);
            beginFragment(this, fragment);
        }
    }

    /**
     * removes the notification from the status bar
     */
    private void cancelNotification() {
        NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        nm.cancel(StatusChecker.NOTIFICATION_ID);
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        handleIntent(intent);
    }

    public void handleIntent(Intent intent) {
        if (intent.getBooleanExtra("START_INTERACTION_NOTIFICATION", false)) {
            type = Type.START;
            step = 0;

            Logger.d(this, "PA//InteractionActivity", "Interaction start intent contents: " + intent.getExtras());
            if (intent.hasExtra("accepted")) {
                if (intent.getBooleanExtra("accepted", false)) {
                    type = Type.ACCEPT;
                    Fragment sf = new SlidersFragment();
                    Bundle b = intent.getExtras();
                    b.putString("accepted_at", API.JsonConstants.getCurrentDateString());
                    sf.setArguments(b);
                    beginFragment(this, sf);
                } else {
                    type = Type.DECLINE;
                    Fragment df = new DeclineFragment();
                    Bundle b = intent.getExtras();
                    b.putString("accepted_at", API.JsonConstants.getCurrentDateString());
                    df.setArguments(b);

                    btnInteractionNext.setText(R.string.send);


                    beginFragment(this, df);

                }
            } else {
                Fragment af = new AcceptInteractionFragment();
                af.setArguments(intent.getExtras());
                beginFragment(this, af);
            }
        }
    }
}
