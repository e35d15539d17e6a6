/*
 * Shows a dialog with privacy-policy text, titled with the info string, that closes when its Ok
 * button is pressed.
 */
package de.zenlevan.bluetoothtest;

import android.app.DialogFragment;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

public class PrivacyPolicyDialogFragment extends DialogFragment {

    Button btnOk;

    @Nullable
    @Override
    public View onCreateView(final LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.privacy_policy_dialog_fragment, container, false);
        btnOk = (Button)view.findViewById(R.id.btnOk2);
        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closes the dialog and returns nothing to the host.
                dismiss();
            }
        });
        getDialog().setTitle(getString(R.string.info));
        return view;
        }
}
