/*
 * Shows a yes/no row for each question read from the arguments under "yesno_questions" and records
 * each answer in cList as NOT_PICKED, NO or YES. cList is filled in the order of choices, so an
 * adapter position, a cList index and a choices index all refer to the same question. A click sets
 * the answer in cList and calls updateBundle, which copies answered questions into the arguments
 * Bundle as booleans under each choice's key and refreshes the answered counter. Only once no
 * question is NOT_PICKED does it pass the bundle to InteractionActivity.enableNext. setSelected
 * and setFaded give the chosen button and the other one contrasting colours.
 */
package com.solrebex.physicalaffection.front.interaction;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.solrebex.physicalaffection.R;
import com.solrebex.physicalaffection.back.choice.ChoiceTuple;
import com.solrebex.physicalaffection.back.choice.Choices;

import java.util.ArrayList;
import java.util.List;

public class YesnoFragment extends Fragment {
    private Bundle bundle;
    private Choices choices;
    /**
     * One answer per question, indexed like choices.
     */
    private List<Integer> cList;
    private TextView tvCounter;

    /**
     * Sentinel for an unanswered question; updateBundle writes no key for it.
     */
    private static final int NOT_PICKED = -1;
    private static final int NO = 0;
    private static final int YES = 1;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        View v = inflater.inflate(R.layout.interaction_multiple_with_explanation, container, false);

        // Retrieve yesno data
        bundle = getArguments();
        choices = bundle.getParcelable("yesno_questions");

        cList = new ArrayList<>();

        for(ChoiceTuple tuple : choices)
            cList.add(NOT_PICKED);

        // Update explanation
        ((TextView) v.findViewById(R.id.tvInteractionExplanation)).setText(R.string.yesno_explanation);
        tvCounter = (TextView) v.findViewById(R.id.tvInteractionMultipleCounter);
        // Shows 0 answered out of the total number of questions before any click.
        tvCounter.setText(getString(R.string.interaction_multiple_counter, 0, cList.size()));

        // Create adapter for elements of cList
        ListView listView = (ListView) v.findViewById(R.id.lvInteractionMultipleExplanation);
        ArrayAdapter<Integer> adapter = new ArrayAdapter<Integer>(getContext(), R.layout.interaction_yesno, cList){

            @NonNull
            @Override
            public View getView(final int position, View convertView, @NonNull ViewGroup parent) {
                // A fresh row is inflated on every call, so any earlier answer must be reapplied
                // from cList below.
                View v = LayoutInflater.from(getContext()).inflate(R.layout.interaction_yesno, parent, false);

                // Set choice name
                TextView tvYesnoName = (TextView) v.findViewById(R.id.tvYesnoName);
                tvYesnoName.setText(choices.get(position).getReadable());

                // Implement listener to update bundle
                final Button btnYes = (Button) v.findViewById(R.id.btnInteractionYes);
                final Button btnNo = (Button) v.findViewById(R.id.btnInteractionNo);
                // Restores an earlier answer when a row is rebuilt; an unanswered row keeps the
                // layout's default button look.
                if (cList.get(position) != NOT_PICKED) {
                    setSelected(cList.get(position) == YES ? btnYes : btnNo);
                    setFaded(cList.get(position) == YES ? btnNo : btnYes);
                }

                btnYes.setOnClickListener(new View.OnClickListener(){
                    @Override
                    public void onClick(View v) {
                        setSelected(btnYes);
                        setFaded(btnNo);
                        // The final position lets this listener update the matching cList entry
                        // after getView has returned.
                        cList.set(position,YES);
                        updateBundle();
                    }
                });

                btnNo.setOnClickListener(new View.OnClickListener(){
                    @Override
                    public void onClick(View v) {
                        setSelected(btnNo);
                        setFaded(btnYes);
                        cList.set(position,NO);
                        updateBundle();
                    }
                });

                return v;
            }
        };

        listView.setAdapter(adapter);

        // First time bundle
        updateBundle();

        return v;
    }

    private void updateBundle(){
        boolean allSelected = true;
        int numSelected = 0;

        // With answers YES, NOT_PICKED, NO this writes true and false under the first and third
        // keys, counts 2, and leaves allSelected false.
        for(int i=0; i < cList.size(); i++) {
            int res = cList.get(i);
            if(res != NOT_PICKED) {
                bundle.putBoolean(choices.get(i).getKey(), res == YES);
                numSelected++;
            } else
                allSelected = false;
        }

        // The counter is refreshed on every call, whether or not all questions are answered.
        tvCounter.setText(getString(R.string.interaction_multiple_counter, numSelected, cList.size()));

        // At creation this only passes when choices is empty; otherwise next is enabled only after
        // the last question gets an answer.
        if(allSelected)
            InteractionActivity.enableNext(getActivity(), bundle);
    }

    /**
     * Accent background with dark text marks the picked answer.
     */
    private void setSelected(Button btn){
        btn.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.colorAccent));
        btn.setTextColor(ContextCompat.getColor(getContext(), R.color.blackText));
    }

    /**
     * Faded colours mark the answer that was not picked.
     */
    private void setFaded(Button btn){
        btn.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.fadedAccent));
        btn.setTextColor(ContextCompat.getColor(getContext(), R.color.fadedBlackText));
    }
}
