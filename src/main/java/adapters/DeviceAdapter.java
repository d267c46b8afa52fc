/*
 * Turns a list of BleDevice objects into list-view rows, one per device in list order, plus one
 * extra last row holding the R.string.otherDevice text. getCount adds one to the list size,
 * getItem decides by position whether a row is a device or that text, and getView fills the name
 * and address fields from what getItem returns. The list reference is kept as given, so later
 * changes to it show once the view redraws.
 */
package adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.talritro.ageapp.R;

import java.util.List;

import model.BleDevice;

/**
 * One row per device (name and address) and, last, a row that is not a device.
 */
public class DeviceAdapter extends BaseAdapter {

    private final Context context;

    private final List<BleDevice> devices;

    public DeviceAdapter(Context context, List<BleDevice> devices) {
        this.context = context;
        this.devices = devices;
    }

    @Override
    public int getCount() {
        // The extra one is the non-device row, so an empty list still gives a count of 1.
        return devices.size() + 1;
    }

    /**
     * @return the BleDevice of the row, or for the last row the String shown in it
     */
    @Override
    public Object getItem(int position) {
        // For example, with 3 devices, positions 0 to 2 return devices and position 3 returns the
        // string.
        if (position < devices.size()) {
            return devices.get(position);
        }
        return context.getString(R.string.otherDevice);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        // A recycled row from the list is reused; the layout is inflated only when none is passed
        // in.
        if (row == null) {
            row = LayoutInflater.from(context).inflate(R.layout.device_row, parent, false);
        }
        TextView nameText = row.findViewById(R.id.deviceName);
        TextView addressText = row.findViewById(R.id.deviceAddress);

        Object item = getItem(position);
        if (item instanceof BleDevice) {
            BleDevice device = (BleDevice) item;
            nameText.setText(device.name);
            addressText.setText(device.bluetoothDevice.getAddress());
        } else {
            nameText.setText((String) item);
            // The address is cleared because a reused row may still show a device's address.
            addressText.setText("");
        }
        return row;
    }
}
