/*
 * Shows an options dialog that edits an OptionsSetting taken from the "Options" argument and
 * returns it to the host activity. The known-devices list, three acknowledgement checkboxes and
 * the shutter-delay picker each write their changes straight into that one object. Ok copies the
 * device data back from the list adapter, passes the object to the activity's
 * onFinishOptionsDialog and closes the dialog. Cancel passes a fresh OptionsSetting instead, whose
 * isChangeSettings is false. The host activity must implement OptionsDialogListener, or either
 * button throws a ClassCastException.
 */
package de.zenlevan.bluetoothtest;

import android.app.DialogFragment;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.NumberPicker;

public class OptionsFragment extends DialogFragment {

    ListView knownDevicesList;
    Button btnOk;
    Button btnCancel;

    /**
     * The single settings object shared by all controls; it is edited in place, so it must exist
     * before any listener fires.
     */
    OptionsSetting optionsSetting;
    CheckBox checkBoxMessage;
    CheckBox checkBoxSound;
    CheckBox checkBoxVibration;
    NumberPicker shutterDelayPicker;

    /**
     * Receives the edited settings on Ok, or a blank one on Cancel; isChangeSettings tells the two
     * apart.
     */
    public interface OptionsDialogListener {
        void onFinishOptionsDialog(OptionsSetting optionsSetting);
    }

    @Nullable
    @Override
    public View onCreateView(final LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.options_fragment, container, false);
        // The arguments must hold an OptionsSetting under "Options"; without it the reads below
        // throw a NullPointerException.
        optionsSetting = getArguments().getParcelable("Options");

        knownDevicesList = (ListView)view.findViewById(R.id.knownDevicesList);

        // The adapter is given the same settings object, and Ok later reads the device list,
        // addresses and auto-connect index back from it.
        final KnownDevicesListAdapter adapter = new KnownDevicesListAdapter(getActivity(), R.layout.known_device_row, optionsSetting);
        knownDevicesList.setAdapter(adapter);

        checkBoxMessage = (CheckBox)view.findViewById(R.id.checkboxToast);
        checkBoxSound = (CheckBox)view.findViewById(R.id.checkboxSound);
        checkBoxVibration = (CheckBox)view.findViewById(R.id.checkboxVibration);
        shutterDelayPicker = (NumberPicker)view.findViewById(R.id.shutterDelayPicker);

        // Each checkbox shows one bit of the mask, e.g. 5 ticks Sound and Message and leaves
        // Vibration clear.
        byte b = optionsSetting.getTriggerAcknowl();
        checkBoxSound.setChecked((b & OptionsSetting.TRIGGERACKNOWL_SOUND) != 0);
        checkBoxVibration.setChecked((b & OptionsSetting.TRIGGERACKNOWL_VIBRATION) != 0);
        checkBoxMessage.setChecked((b & OptionsSetting.TRIGGERACKNOWL_MSG) != 0);

        // Listeners are attached after the initial setChecked calls, so loading the stored state
        // does not write it back.
        checkBoxSound.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                optionsSetting.setTriggerAcknowl(OptionsSetting.TRIGGERACKNOWL_SOUND,b);
            }
        });

        checkBoxVibration.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                optionsSetting.setTriggerAcknowl(OptionsSetting.TRIGGERACKNOWL_VIBRATION,b);
            }
        });

        checkBoxMessage.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                optionsSetting.setTriggerAcknowl(OptionsSetting.TRIGGERACKNOWL_MSG,b);
            }
        });

        // The picker works in whole units from 0 to the constant maximum; the stored delay is a
        // thousand times the picker value.
        shutterDelayPicker.setMinValue(0);
        shutterDelayPicker.setMaxValue(Constants.MAX_SHUTTER_DELAY);

        // Integer division drops any remainder, e.g. a stored 3500 shows as 3, and after any
        // change the delay is stored as 3000.
        shutterDelayPicker.setValue(optionsSetting.getShutterDelay() / 1000);
        shutterDelayPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker numberPicker, int i, int i1) {
                optionsSetting.setShutterDelay(i1 * 1000);
            }
        });

        btnOk = (Button)view.findViewById(R.id.btnOk);
        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                OptionsDialogListener activity = (OptionsDialogListener)getActivity();
                // Merges the adapter's device edits before the object is handed on.
                optionsSetting.setKnownDevicesListChanges(adapter.getOptionsSetting());
                activity.onFinishOptionsDialog(optionsSetting);
                dismiss();
            }
        });

        btnCancel = (Button)view.findViewById(R.id.btnCancel);
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                OptionsDialogListener activity = (OptionsDialogListener)getActivity();
                // Discards all edits by sending an empty settings object instead of the edited
                // one.
                activity.onFinishOptionsDialog(new OptionsSetting());
                dismiss();
            }
        });

        getDialog().setTitle(getString(R.string.options));

        return view;
    }
}
