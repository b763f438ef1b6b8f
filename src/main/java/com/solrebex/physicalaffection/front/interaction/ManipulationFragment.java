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

/**
 * Fragment that allows the user to select the intensity of various stimuli options.
 */
public class ManipulationFragment extends Fragment {

    private Bundle bundle;
    private Choices choices;
    private List<ChoiceLevelTuple> clList;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        View v = inflater.inflate(R.layout.interaction_multiple, container, false);

        bundle = this.getArguments();

        choices = bundle.getParcelable("manipulation_sliders");
        clList = new ArrayList<>();

        for (ChoiceTuple tuple : choices) {
            clList.add(new ChoiceLevelTuple(tuple, 3));
        }

        ListView listView = (ListView) v.findViewById(R.id.lvInteractionMultiple);
        ArrayAdapter<ChoiceLevelTuple> adapter =
                new ArrayAdapter<ChoiceLevelTuple>(getContext(), R.layout.interaction_slider, clList) {
                    @Override
                    @NonNull
                    public View getView(int position, View convertView, @NonNull ViewGroup parent) {
                        View v = LayoutInflater.from(getContext()).inflate(R.layout.interaction_slider, parent, false);
                        final ChoiceLevelTuple item = getItem(position);

                        TextView tvSliderName = (TextView) v.findViewById(R.id.tvSliderName);
                        tvSliderName.setText(item.tuple.getReadable());

                        SeekBar sbChoice = (SeekBar) v.findViewById(R.id.sbChoice);
                        sbChoice.setProgress(item.level);
                        sbChoice.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                            @Override
                            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                                item.level = progress;
                                updateBundle();
                            }

                            @Override
                            public void onStartTrackingTouch(SeekBar seekBar) {

                            }

                            @Override
                            public void onStopTrackingTouch(SeekBar seekBar) {

                            }
                        });

                        return v;
                    }
                };
        listView.setAdapter(adapter);

        updateBundle();

        return v;

    }

    /**
     * takes the data held by the listview and updates the bundle.
     */
    private void updateBundle() {
        for (int i = 0; i < clList.size(); i++) {
            bundle.putInt(choices.get(i).getKey(), clList.get(i).level);
        }
        InteractionActivity.enableNext(getActivity(), bundle);
    }
}
