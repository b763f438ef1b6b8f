/*
 * Robolectric tests of the interaction questionnaire, in which InteractionActivity moves through
 * accept, sliders, yes/no, manipulation and decline fragments and then sends the answers to the
 * stub server. notified follows the full path: it logs in, places both phones 0.0001 degrees apart
 * and runs StatusChecker.checkStatus. It then waits for the notification, whose content or action
 * PendingIntent opens the activity. intent builds a start Intent by hand, with the same Choices
 * under every list key, so a test can begin at a chosen step without the server. Sent answers are
 * read back with StudyStub.nextResult.
 */
package com.solrebex.physicalaffection.front.interaction;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Parcel;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.solrebex.physicalaffection.R;
import com.solrebex.physicalaffection.StudyStub;
import com.solrebex.physicalaffection.back.choice.Choices;
import com.solrebex.physicalaffection.back.statuscheck.StatusChecker;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowToast;

import static android.os.Looper.getMainLooper;
import static com.solrebex.physicalaffection.StudyStub.await;
import static com.solrebex.physicalaffection.StudyStub.storage;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class InteractionActivityTest {
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * The shadow lets the tests read posted notifications by id and check that they have been
     * cleared.
     */
    private final ShadowNotificationManager notifications =
            shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE));
    /**
     * Replaced by each open call, so every helper below acts on the latest activity.
     */
    private InteractionActivity activity;

    @After
    public void stopStub() {
        // Runs after every test, so a stub started inside a test does not outlive it.
        StudyStub.stop();
    }

    /** Logs in, brings both phones together and returns the notification StatusChecker posted. */
    private Notification notified(String username, String partner) throws Exception {
        StudyStub.start();
        StudyStub.login(username, "secret");
        // Waiting until the partner username is stored makes sure pairing has finished before the
        // phones are placed.
        await(() -> storage().getPartnerUsername() != null);
        StudyStub.phoneAt(username, 52.0, 5.0);
        StudyStub.phoneAt(partner, 52.0001, 5.0);
        // Runs the status check once, directly. Its notification is posted asynchronously, hence
        // the await.
        StatusChecker.checkStatus(context, null);
        await(() -> notifications.getNotification(StatusChecker.NOTIFICATION_ID) != null);
        return notifications.getNotification(StatusChecker.NOTIFICATION_ID);
    }

    private void open(Intent intent) {
        // setup takes the activity with this intent through create to resume, and idling lets its
        // first fragment commit.
        activity = Robolectric.buildActivity(InteractionActivity.class, intent).setup().get();
        shadowOf(getMainLooper()).idle();
    }

    private Fragment shown() {
        shadowOf(getMainLooper()).idle();
        return activity.getSupportFragmentManager().findFragmentById(R.id.interactionFragmentFrame);
    }

    private Button next() {
        return activity.findViewById(R.id.btnInteractionNext);
    }

    /**
     * Asking the adapter with a null convertView gives a fresh row for the position that does not
     * depend on the ListView having laid out its children. Reading a value back from such a row
     * therefore shows what the adapter holds.
     */
    private View row(int listId, int position) {
        ListView list = activity.findViewById(listId);
        return list.getAdapter().getView(position, null, list);
    }

    private SeekBar slider(int listId, int position) {
        return row(listId, position).findViewById(R.id.sbChoice);
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
    }

    @Test
    public void acceptedAnswersReachTheServer() throws Exception {
        // getSavedIntent recovers the Intent wrapped in the notification's content PendingIntent,
        // so the activity is built exactly as a tap on the notification would build it.
        open(shadowOf(notified("alice", "bob").contentIntent).getSavedIntent());
        assertTrue(shown() instanceof AcceptInteractionFragment);
        // Next stays disabled until accept or decline is chosen.
        assertFalse(next().isEnabled());
        click(R.id.btnInteractionAccept);
        next().performClick();

        assertTrue(shown() instanceof SlidersFragment);
        SeekBar security = slider(R.id.lvInteractionMultipleExplanation, 0);
        // The slider starts at 3. Setting 5 and then reading 5 from a fresh row proves the value
        // was stored, not just shown.
        assertEquals(3, security.getProgress());
        security.setProgress(5);
        assertEquals(5, slider(R.id.lvInteractionMultipleExplanation, 0).getProgress());
        next().performClick();

        assertTrue(shown() instanceof YesnoFragment);
        TextView counter = activity.findViewById(R.id.tvInteractionMultipleCounter);
        // There are four questions: the counter shows the answered count out of 4, and Next
        // enables only after the fourth. Index 1 gets No and the others Yes, which is why yesno2
        // is later expected false and yesno1 true.
        for (int question = 0; question < 4; question++) {
            assertFalse(next().isEnabled());
            assertEquals(activity.getString(R.string.interaction_multiple_counter, question, 4), counter.getText().toString());
            row(R.id.lvInteractionMultipleExplanation, question).findViewById(question == 1 ? R.id.btnInteractionNo : R.id.btnInteractionYes).performClick();
        }
        assertTrue(next().isEnabled());
        // The chosen answer button is painted with colorAccent as a ColorDrawable.
        Drawable answered = row(R.id.lvInteractionMultipleExplanation, 1).findViewById(R.id.btnInteractionNo).getBackground();
        assertTrue(answered instanceof ColorDrawable);
        assertEquals(ContextCompat.getColor(activity, R.color.colorAccent), ((ColorDrawable) answered).getColor());
        next().performClick();

        assertTrue(shown() instanceof ManipulationFragment);
        assertEquals(activity.getString(R.string.send), next().getText().toString());
        slider(R.id.lvInteractionMultiple, 0).setProgress(6);
        assertEquals(6, slider(R.id.lvInteractionMultiple, 0).getProgress());
        next().performClick();

        // Edited sliders arrive with their new values (security 5, manipulation1 6), while
        // untouched ones such as valence2 and manipulation2 keep the starting value 3.
        JSONObject result = StudyStub.nextResult();
        assertEquals(1, result.getInt("interaction_id"));
        assertTrue(result.getBoolean("accepted"));
        assertNotNull(result.getString("notified_at"));
        assertNotNull(result.getString("accepted_at"));
        assertEquals(5, result.getInt("security"));
        assertEquals(3, result.getInt("valence2"));
        assertTrue(result.getBoolean("yesno1"));
        assertFalse(result.getBoolean("yesno2"));
        assertEquals(6, result.getInt("manipulation1"));
        assertEquals(3, result.getInt("manipulation2"));
        await(() -> activity.isFinishing());
        assertTrue(ShadowToast.showedToast(activity.getString(R.string.notification_toucher_success)));
        assertTrue(notifications.getAllNotifications().isEmpty());
        // A successful send moves the next update time more than an hour (60 * 60 * 1000 ms) past
        // now.
        assertTrue(storage().getUpdateTime() > System.currentTimeMillis() + 60 * 60 * 1000);
    }

    @Test
    public void aDeclineWithAPickedReasonReachesTheServer() throws Exception {
        Notification notification = notified("carol", "dave");
        // actions[1], the notification's second action, opens the decline screen directly.
        open(shadowOf(notification.actions[1].actionIntent).getSavedIntent());
        assertTrue(shown() instanceof DeclineFragment);
        assertEquals(activity.getString(R.string.send), next().getText().toString());
        ListView reasons = activity.findViewById(R.id.lvInteractionMultipleEditText);
        // Picking the reason at position 1 fills the text field with its readable text, with the
        // partner's name in place of %s. Its key is then sent as decline_reason.
        reasons.performItemClick(null, 1, 1);
        assertEquals("dave is not with me", ((EditText) activity.findViewById(R.id.etInteractionText)).getText().toString());
        next().performClick();

        JSONObject result = StudyStub.nextResult();
        assertFalse(result.getBoolean("accepted"));
        assertEquals("not_together", result.getString("decline_reason"));
        await(() -> activity.isFinishing());
    }

    private static Intent intent(Boolean accepted) throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), InteractionActivity.class)
                .putExtra("START_INTERACTION_NOTIFICATION", true).putExtra("interaction_id", 7);
        // Every list gets the same two [key, readable] pairs. The accepted extra is added only for
        // a non-null argument, so null opens the plain start screen.
        Choices choices = new Choices(new JSONArray("[[\"security\", \"Secure?\"], [\"busy\", \"Busy\"]]"));
        for (String list : new String[]{"sliders", "yesno_questions", "manipulation_sliders", "decline_choices"}) {
            intent.putExtra(list, choices);
        }
        return accepted == null ? intent : intent.putExtra("accepted", accepted);
    }

    @Test
    public void theAcceptActionOpensTheSlidersAndTheStartScreenWaitsForAnAnswer() throws Exception {
        // With accepted true, the accept screen is skipped. Next is enabled at once because the
        // sliders already have values.
        open(intent(true));
        assertTrue(shown() instanceof SlidersFragment);
        assertTrue(next().isEnabled());

        open(intent(null));
        // Declining from the start screen reaches an empty decline form, so Next stays disabled
        // until a reason is given.
        click(R.id.btnInteractionDecline);
        next().performClick();
        assertTrue(shown() instanceof DeclineFragment);
        assertFalse(next().isEnabled());
    }

    /**
     * Resetting the toast record before each attempt makes await match only this attempt's failure
     * toast. The activity must stay open after each failure so that the send can be retried.
     */
    private void sendFailsTwice() throws Exception {
        for (int attempt = 0; attempt < 2; attempt++) {
            ShadowToast.reset();
            next().performClick();
            await(() -> ShadowToast.showedToast(activity.getString(R.string.notification_interaction_fail)));
            assertFalse(activity.isFinishing());
        }
    }

    @Test
    public void aFailedSendShowsAMessageKeepsTheScreenAndCanBeSentAgain() throws Exception {
        // the server on this machine is down
        StudyStub.start();
        StudyStub.stop();
        open(intent(false));
        EditText reason = activity.findViewById(R.id.etInteractionText);
        reason.setText("Tired");
        // Next follows the reason text: any text enables it and an empty field disables it.
        assertTrue(next().isEnabled());
        reason.setText("");
        assertFalse(next().isEnabled());
        reason.setText("Tired");
        sendFailsTwice();

        // The hand-built intent holds two yes/no questions, so both are answered here, and the
        // send from this screen must also fail twice.
        open(intent(true));
        next().performClick();
        assertTrue(shown() instanceof YesnoFragment);
        for (int question = 0; question < 2; question++) {
            row(R.id.lvInteractionMultipleExplanation, question).findViewById(R.id.btnInteractionYes).performClick();
        }
        sendFailsTwice();
    }

    @Test
    public void choicesSurviveAParcelRoundTrip() throws Exception {
        Choices choices = new Choices(new JSONArray("[[\"busy\", \"I am busy\"], [\"away\", \"%s is away\"]]"));
        Parcel parcel = Parcel.obtain();
        choices.writeToParcel(parcel, 0);
        // Rewinding to position 0 is needed, because writing leaves the position at the end and
        // createFromParcel would read nothing.
        parcel.setDataPosition(0);
        Choices read = Choices.CREATOR.createFromParcel(parcel);
        // Order, keys and the unformatted %s text must all survive the round trip.
        assertEquals("away", read.get(1).getKey());
        assertEquals("%s is away", read.get(1).getReadable());
        assertEquals("I am busy", read.get(0).getReadable());
    }
}
