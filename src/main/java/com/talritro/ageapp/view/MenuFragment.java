/*
 * Inflates the menu screen and wires its two buttons. Close hands control back to the wizard
 * through the callbacks inherited from the base fragment, and contact opens the support email
 * dialog.
 */
package com.talritro.ageapp.view;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.talritro.ageapp.R;

/**
 * Fragment that shows the menu of the app.
 */
public class MenuFragment extends BaseMeasurementFragment {


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.menu_fragment, container, false);
        Button closeButton = view.findViewById(R.id.closeButton);
        closeButton.setOnClickListener(v -> {
            // The fragment does not remove itself here; it only reports to the wizard callbacks
            // that a search has started.
            wizardCallbacks.onSearchStarted();
        });
        Button contactButton = view.findViewById(R.id.contactButton);
        contactButton.setOnClickListener(v -> {
            // A new dialog is built on every tap; requireContext throws if the fragment is no
            // longer attached.
            new EmailSupportDialog(requireContext()).showDialog();
        });
        return view;
    }
}
