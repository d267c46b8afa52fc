package com.talritro.ageapp.view;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import device.Device;
import util.BluetoothUtils;

/**
 * Shows whether the measurement manager is enabled. It refreshes on resume and on every device or
 * state callback.
 */
public class StatusFragment extends BaseMeasurementFragment {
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
        // When Bluetooth is unsupported nothing is changed, so the views keep what the layout or
        // an earlier call set.
        if (BluetoothUtils.isSupported(requireContext())) {
            if (measurementManager.isEnabled()) {
                titleText.setText(res.StringRes.managerEnabledTitle);
                subtitleText.setText(res.StringRes.managerEnabledSubtitle);
                titleText.setTextColor(requireContext().getColor(res.ColorRes.enabledText));
                subtitleText.setTextColor(requireContext().getColor(res.ColorRes.enabledText));

                // Only mode 0 gets the enabled hint and icon. Any other mode shows the disabled
                // ones even though the manager is enabled.
                if (activity.getCurrentMode() == 0) {
                    showEnabledStatus();
                } else {
                    showDisabledStatus();
                }
            } else {
                // This branch sets the hint text but leaves statusIcon as it was.
                titleText.setText(res.StringRes.managerDisabledTitle);
                subtitleText.setText(res.StringRes.managerDisabledSubtitle);
                hintText.setText(res.StringRes.managerDisabledHint);
                titleText.setTextColor(requireContext().getColor(res.ColorRes.disabledText));
                subtitleText.setTextColor(requireContext().getColor(res.ColorRes.disabledText));
            }
        }
    }

    /**
     * Shows the enabled status hint and icon
     */
    private void showEnabledStatus() {
        hintText.setText(res.StringRes.enabledStatusHint);
        statusIcon.setImageResource(res.DrawableRes.enabledStatusIcon);
    }


    /**
     * Shows the disabled status hint and icon
     */
    private void showDisabledStatus() {
        hintText.setText(res.StringRes.disabledStatusHint);
        statusIcon.setImageResource(res.DrawableRes.disabledStatusIcon);
    }

    /**
     * Refreshes the status view
     */
    private void refreshStatus() {
        // Without a HomeActivity host there is no current mode to read, so the refresh is skipped.
        if (!(hostActivity instanceof HomeActivity)) {
            return;
        }

        HomeActivity activity = (HomeActivity) hostActivity;
        // Views are touched only on the UI thread, so the callbacks below can call this from any
        // thread.
        activity.runOnUiThread(() -> updateStatus(activity));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(res.LayoutRes.statusFragment, container, false);
        titleText = view.findViewById(res.IdRes.statusTitle);
        subtitleText = view.findViewById(res.IdRes.statusSubtitle);
        hintText = view.findViewById(res.IdRes.statusHint);
        statusIcon = view.findViewById(res.IdRes.statusIcon);

        Button contactButton = view.findViewById(res.IdRes.contactButton);
        // A new dialog is built on every click.
        contactButton.setOnClickListener(v -> {
            new EmailSupportDialog(requireContext()).showDialog();
        });
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        refreshStatus();
    }

    @Override
    public void onDeviceConnected(Device device) {
        refreshStatus();
    }

    @Override
    public void onDeviceDisconnected(Device device) {
        refreshStatus();
    }

    @Override
    public void onDeviceUpdated(Device device) {
        refreshStatus();
    }

    @Override
    public void onStateChanged(int state) {
        refreshStatus();
    }


    @Override
    public void onDeviceRemoved(Device device) {
        refreshStatus();
    }
}
