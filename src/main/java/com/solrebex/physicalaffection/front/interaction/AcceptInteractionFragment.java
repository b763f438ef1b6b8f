package com.solrebex.physicalaffection.front.interaction;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.solrebex.physicalaffection.R;
import com.solrebex.physicalaffection.back.API;
import com.solrebex.physicalaffection.back.Storage;

/**
 * Simple fragment that lets the user accept or decline an interaction and highlights the chosen answer.
 */
public class AcceptInteractionFragment extends Fragment {

    private Bundle bundle;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final View v = inflater.inflate(R.layout.interaction_binary, container, false);

        bundle = this.getArguments();

        Storage storage = new Storage(getContext());


        // setting the text field based up whether its manipulation or control
        TextView tvInteractionAcceptExplanation =
                (TextView) v.findViewById(R.id.tvInteractionAcceptExplanation);

        tvInteractionAcceptExplanation.setText(storage.isManipulation() ?
                R.string.manipulation_explanation : R.string.control_explanation);

        // finds the accept and decline buttons
        final Button btnInteractionAccept = (Button) v.findViewById(R.id.btnInteractionAccept);
        final Button btnInteractionDecline = (Button) v.findViewById(R.id.btnInteractionDecline);


        btnInteractionAccept.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setSelected(btnInteractionAccept);
                setFaded(btnInteractionDecline);
                bundle.putBoolean("accepted", true);
                bundle.putString("accepted_at",
                        API.JsonConstants.getCurrentDateString());
                InteractionActivity.enableNext(getActivity(), bundle);
            }
        });

        btnInteractionDecline.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setSelected(btnInteractionDecline);
                setFaded(btnInteractionAccept);
                bundle.putBoolean("accepted", false);
                bundle.putString("accepted_at", API.JsonConstants.getCurrentDateString());

                InteractionActivity.enableNext(getActivity(), bundle);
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

}
