/*
 * Shows the measurement connection state as a title, subtitle, hint and status icon, and offers
 * the support email dialog. onResume and the inherited device callbacks for connect, disconnect,
 * failed connection, stop and state change all call refreshStatus. refreshStatus reads the state
 * back from the measurement manager and updates the views on the UI thread. Updates happen only
 * when the host is a HomeActivity, because the hint depends on that activity's current mode.
 */
package com.talritro.ageapp.view;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.talritro.ageapp.R;

import model.BleDevice;
import util.BluetoothUtils;

public class StatusFragment extends BaseMeasurementFragment {
    /**
     * These are set in onCreateView, and updateStatus assumes they are not null.
     */
    private TextView titleText;
    private TextView subtitleText;
    private TextView hintText;
    private ImageView statusIcon;

    /**
     * Checks the current status of the device and displays the appropriate status.
     *
     * @param activity the home activity
     */
    private void updateStatus(HomeActivity activity) {
        // If Bluetooth is unsupported, nothing is changed and the views keep whatever they last
        // showed.
        if (BluetoothUtils.isSupported(requireContext())) {
            if (measurementManager.isConnected()) {
                titleText.setText(R.string.managerEnabledTitle);
                subtitleText.setText(R.string.managerEnabledSubtitle);
                titleText.setTextColor(requireContext().getColor(R.color.enabledText));
                subtitleText.setTextColor(requireContext().getColor(R.color.enabledText));

                // When connected, the title and subtitle always use the enabled text and colour.
                // Mode 0 adds the enabled hint and icon; any other mode shows the disabled hint
                // and icon.
                if (activity.getCurrentMode() == 0) {
                    showEnabledStatus();
                } else {
                    showDisabledStatus();
                }
            } else {
                // When disconnected, every view shows the disabled state whatever the mode.
                titleText.setText(R.string.managerDisabledTitle);
                subtitleText.setText(R.string.managerDisabledSubtitle);
                hintText.setText(R.string.managerDisabledHint);
                statusIcon.setImageResource(R.drawable.disabled_status_icon);
                titleText.setTextColor(requireContext().getColor(R.color.disabledText));
                subtitleText.setTextColor(requireContext().getColor(R.color.disabledText));
            }
        }
    }

    /**
     * Shows the enabled status hint and icon
     */
    private void showEnabledStatus() {
        hintText.setText(R.string.enabledStatusHint);
        statusIcon.setImageResource(R.drawable.enabled_status_icon);
    }


    /**
     * Shows the disabled status hint and icon
     */
    private void showDisabledStatus() {
        hintText.setText(R.string.disabledStatusHint);
        statusIcon.setImageResource(R.drawable.disabled_status_icon);
    }

    /**
     * Refreshes the status view
     */
    private void refreshStatus() {
        // Other hosts get no updates because the mode check needs a HomeActivity.
        if (!(hostActivity instanceof HomeActivity)) {
            return;
        }

        HomeActivity activity = (HomeActivity) hostActivity;
        // Posting to the UI thread means callers on any thread can request a refresh, while the
        // view updates still run on the main thread.
        activity.runOnUiThread(() -> updateStatus(activity));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.status_fragment, container, false);
        titleText = view.findViewById(R.id.statusTitle);
        subtitleText = view.findViewById(R.id.statusSubtitle);
        hintText = view.findViewById(R.id.statusHint);
        statusIcon = view.findViewById(R.id.statusIcon);

        Button contactButton = view.findViewById(R.id.contactButton);
        contactButton.setOnClickListener(v -> {
            new EmailSupportDialog(requireContext()).showDialog();
        });
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The views reflect the manager's state each time the screen returns.
        refreshStatus();
    }

    @Override
    public void onDeviceConnected(BleDevice device) {
        // Every callback performs the same full refresh; the device argument is not used, and the
        // state is read back from the manager instead.
        refreshStatus();
    }

    @Override
    public void onDeviceDisconnected(BleDevice device) {
        refreshStatus();
    }

    @Override
    public void onConnectionFailed(BleDevice device) {
        refreshStatus();
    }

    @Override
    public void onStateChanged(int state) {
        refreshStatus();
    }


    @Override
    public void onDeviceStopped(BleDevice device) {
        refreshStatus();
    }
}
