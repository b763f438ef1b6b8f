package com.solrebex.physicalaffection.front.interaction;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import com.solrebex.physicalaffection.R;
import com.solrebex.physicalaffection.back.Storage;
import com.solrebex.physicalaffection.back.choice.ChoiceTuple;
import com.solrebex.physicalaffection.back.choice.Choices;

import java.util.ArrayList;
import java.util.List;

/**
 * Simple fragment that allows the user to give a pre defined reason or their own for a decline.
 */
public class DeclineFragment extends Fragment {

    private Bundle bundle;
    private Choices choices;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final View v = inflater.inflate(R.layout.interaction_multiple_with_edit_text, container, false);

        bundle = this.getArguments();
        Storage storage = new Storage(getContext());

        choices = bundle.getParcelable("decline_choices");

        final List<String> formatted = new ArrayList<String>();

        for (ChoiceTuple choiceTuple : choices) {
            formatted.add(String.format(choiceTuple.getReadable(), storage.getPartnerUsername()));
        }

        ListView listView = (ListView) v.findViewById(R.id.lvInteractionMultipleEditText);

        final EditText etInteractionText = (EditText) v.findViewById(R.id.etInteractionText);
        etInteractionText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (s.length() > 0) {
                    bundle.putString("decline_reason",
                            s.toString());
                    enableNext();
                } else {
                    InteractionActivity.disableNext(getActivity());
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });


        ArrayAdapter<String> adapter = new ArrayAdapter<>(getContext(), android.R.layout.simple_list_item_1, formatted);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // setText runs the text watcher, so the key is put after it
                etInteractionText.setText(formatted.get(position));
                bundle.putString("decline_reason", choices.get(position).getKey());
                enableNext();
            }
        });

        return v;

    }

    /**
     * Sets the button to be highlighted
     *
     * @param btn The button to highlight
     */
    private void setSelected(Button btn) {
        btn.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.colorAccent));
        btn.setTextColor(ContextCompat.getColor(getContext(), R.color.blackText));
    }

    /**
     * Sets the button to be faded
     *
     * @param btn The button to be faded
     */
    private void setFaded(Button btn) {
        btn.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.fadedAccent));
        btn.setTextColor(ContextCompat.getColor(getContext(), R.color.fadedBlackText));
    }

    /**
     * Tells the calling activity to allow the user to advance
     */
    private void enableNext() {
        if (bundle.containsKey("decline_reason"))
            InteractionActivity.enableNext(getActivity(), bundle);
    }

}
