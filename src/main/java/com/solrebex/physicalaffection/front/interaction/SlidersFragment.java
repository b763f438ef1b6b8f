/*
 * Shows one slider row per choice read from the fragment's arguments under "sliders", and writes
 * each slider's current level back into that same arguments Bundle under the choice's key.
 * onCreateView fills clList in the same order as choices, and updateBundle relies on that pairing
 * by index. Each row's SeekBar listener changes its ChoiceLevelTuple and then calls updateBundle,
 * which rewrites every level and passes the bundle to InteractionActivity.enableNext. The call at
 * creation publishes the defaults before any slider moves.
 */
package com.solrebex.physicalaffection.front.interaction;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.solrebex.physicalaffection.R;
import com.solrebex.physicalaffection.back.choice.ChoiceTuple;
import com.solrebex.physicalaffection.back.choice.Choices;

import java.util.ArrayList;
import java.util.List;

public class SlidersFragment extends Fragment {
    private Bundle bundle;
    private Choices choices;
    private List<ChoiceLevelTuple> clList;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        View v = inflater.inflate(R.layout.interaction_multiple_with_explanation, container, false);

        // Retrieve sliders data
        bundle = getArguments();
        // Requires a Choices parcelable stored under "sliders"; the loop below iterates whatever
        // this returns.
        choices = bundle.getParcelable("sliders");

        clList = new ArrayList<>();

        // Every choice starts at level 3, so each key holds 3 in the bundle until its slider is
        // moved.
        for(ChoiceTuple tuple : choices)
            clList.add(new ChoiceLevelTuple(tuple, 3));

        // Update explanation
        ((TextView) v.findViewById(R.id.tvInteractionExplanation)).setText(R.string.slider_explanation);
        // The counter is hidden because a slider always has a value, so there is no answered count
        // to show.
        v.findViewById(R.id.tvInteractionMultipleCounter).setVisibility(View.GONE);

        // Create adapter for elements of clList
        ListView listView = (ListView) v.findViewById(R.id.lvInteractionMultipleExplanation);
        ArrayAdapter<ChoiceLevelTuple> adapter = new ArrayAdapter<ChoiceLevelTuple>(getContext(), R.layout.interaction_slider, clList){

            @NonNull
            @Override
            public View getView(int position, View convertView, @NonNull ViewGroup parent) {
                // A fresh row is inflated on every call and bound to the item at this position,
                // which the listener below closes over.
                View v = LayoutInflater.from(getContext()).inflate(R.layout.interaction_slider, parent, false);
                final ChoiceLevelTuple item = getItem(position);

                // Set choice name
                TextView tvSliderName = (TextView) v.findViewById(R.id.tvSliderName);
                tvSliderName.setText(item.tuple.getReadable());

                // Implement listener to update bundle
                SeekBar sbChoice = (SeekBar) v.findViewById(R.id.sbChoice);
                // Set before the listener is attached, so restoring a stored level when a row is
                // rebuilt does not trigger updateBundle.
                sbChoice.setProgress(item.level);
                sbChoice.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener(){
                    @Override
                    public void onProgressChanged(SeekBar sb, int progress, boolean fromUser) {
                        // Runs for any progress change, not only user drags, and each change
                        // rewrites the whole bundle.
                        item.level = progress;
                        updateBundle();
                    }
                    @Override
                    public void onStartTrackingTouch(SeekBar sb) {}
                    @Override
                    public void onStopTrackingTouch(SeekBar sb) {}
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
        // Pairs clList.get(i) with choices.get(i); with three untouched choices this writes 3
        // under each of the three keys.
        for(int i=0; i < clList.size(); i++)
            bundle.putInt(choices.get(i).getKey(), clList.get(i).level);

        // Called after every change with no condition, since all sliders always have a level.
        InteractionActivity.enableNext(getActivity(),bundle);
    }
}
