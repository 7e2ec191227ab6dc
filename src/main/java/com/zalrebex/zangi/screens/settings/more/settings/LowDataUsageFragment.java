/*
 * Lets the user turn low-bandwidth mode on separately for Wi-Fi and cellular. The constructor
 * loads both flags from the contact repository, first migrating an older single flag: if that flag
 * is set, both new flags become true and the old one is cleared. onCreateView fills the switches
 * from the fields, and onResume refreshes them from the repository. Each switch change persists
 * its flag and then passes the current connection type to ZangiWrapper.onNetChange.
 */
package com.zalrebex.zangi.screens.settings.more.settings;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.SwitchCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;

import com.atomcall.atom.R;
import com.zalrebex.zangi.core.utils.AppConstants;
import com.zalrebex.zangi.ZangiEngine;
import com.zalrebex.zangi.core.utils.Logger;
import com.zalrebex.zangi.core.wrapper.ZangiWrapper;
import com.zalrebex.zangi.screens.BaseScreenFragment;

/**
 * Extends a plain Fragment and reaches the contact repository through BaseScreenFragment's static
 * getContactRepository.
 */
public class LowDataUsageFragment extends Fragment {

    private final static String TAG = LowDataUsageFragment.class.getCanonicalName();
    private boolean lowBandwidthCellular;
    private boolean lowBandwidthWifi;
    /**
     * Read once, in the constructor; after that it is only logged.
     */
    private final boolean lowBandwidthGeneral;

    private SwitchCompat cellularSwitch;
    private SwitchCompat wifiSwitch;

    public LowDataUsageFragment() {
        // When the key is absent the value is false, and no migration takes place.
        lowBandwidthGeneral = BaseScreenFragment.getContactRepository().getBoolean(AppConstants.turnOnLowBandwidthModeUri, false);

        // The old general setting is migrated to separate Wi-Fi and cellular settings
        if (lowBandwidthGeneral) {
            BaseScreenFragment.getContactRepository().putString(AppConstants.turnOnLowBandwidthModeWiWiUri, String.valueOf(true));
            BaseScreenFragment.getContactRepository().putString(AppConstants.turnOnLowBandwidthModeCellularUri, String.valueOf(true));
            // Clearing the old flag means the next construction reads false and takes the else
            // branch, so the migration runs only once.
            BaseScreenFragment.getContactRepository().putString(AppConstants.turnOnLowBandwidthModeUri, String.valueOf(false));
            // This rewrites the Wi-Fi key already stored just above and updates the field; the
            // cellular key is written only once.
            setWifiMode(true);
            lowBandwidthWifi = true;
            lowBandwidthCellular = true;
        } else {
            lowBandwidthWifi = BaseScreenFragment.getContactRepository().getBoolean(AppConstants.turnOnLowBandwidthModeWiWiUri, false);
            lowBandwidthCellular = BaseScreenFragment.getContactRepository().getBoolean(AppConstants.turnOnLowBandwidthModeCellularUri, false);
        }

        Logger.e(TAG, "mLowBandwidthSettingsGeneral:  " + lowBandwidthGeneral);
        Logger.e(TAG, "mLowBandwidthSettingsWiFi:     " + lowBandwidthWifi);
        Logger.e(TAG, "mLowBandwidthSettingsCellular: " + lowBandwidthCellular);
    }

    /**
     * The flag is stored before onNetChange is called, so the repository already holds the new
     * value at that point.
     */
    private void handleCellularMode(boolean checked) {
        Logger.e(TAG, " !!!! Cellular mode " + checked);
        setCellularMode(checked);
        ZangiWrapper.onNetChange(ZangiEngine.getInstance().getNetworkService().getConnectionType());
    }

    private void handleWifiMode(boolean checked) {
        Logger.e(TAG, " !!!! WiFi mode " + checked);
        setWifiMode(checked);
        ZangiWrapper.onNetChange(ZangiEngine.getInstance().getNetworkService().getConnectionType());
    }

    /**
     * Stores the string form of the boolean, the same form every other write to these keys uses,
     * and keeps the field in step.
     */
    public void setCellularMode(boolean value) {
        Logger.e(TAG, " !!!! set Cellular mode " + value);
        BaseScreenFragment.getContactRepository().putString(AppConstants.turnOnLowBandwidthModeCellularUri, String.valueOf(value));
        lowBandwidthCellular = value;
    }

    public void setWifiMode(boolean value) {
        Logger.e(TAG, " !!!! set WiFi mode " + value);
        BaseScreenFragment.getContactRepository().putString(AppConstants.turnOnLowBandwidthModeWiWiUri, String.valueOf(value));
        lowBandwidthWifi = value;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_low_data_usage, container, false);
        cellularSwitch = (SwitchCompat) view.findViewById(R.id.switch_cellular);
        wifiSwitch = (SwitchCompat) view.findViewById(R.id.switch_wi_fi);

        // The switches are set before their listeners are attached, so filling them in does not
        // call the handlers.
        wifiSwitch.setChecked(lowBandwidthWifi);
        cellularSwitch.setChecked(lowBandwidthCellular);

        CompoundButton.OnCheckedChangeListener wifiListener;
        wifiListener = new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                handleWifiMode(isChecked);
            }
        };

        CompoundButton.OnCheckedChangeListener cellularListener;
        cellularListener = new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                handleCellularMode(isChecked);
            }
        };

        this.cellularSwitch.setOnCheckedChangeListener(cellularListener);
        this.wifiSwitch.setOnCheckedChangeListener(wifiListener);

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Reloads both flags so that changes made elsewhere while the screen was paused are shown.
        // The listeners are attached by now, so a setChecked that changes a switch calls its
        // handler, which writes the same value back and calls onNetChange.
        lowBandwidthWifi = BaseScreenFragment.getContactRepository().getBoolean(AppConstants.turnOnLowBandwidthModeWiWiUri, false);
        lowBandwidthCellular = BaseScreenFragment.getContactRepository().getBoolean(AppConstants.turnOnLowBandwidthModeCellularUri, false);

        cellularSwitch.setChecked(lowBandwidthCellular);
        wifiSwitch.setChecked(lowBandwidthWifi);
    }
}
