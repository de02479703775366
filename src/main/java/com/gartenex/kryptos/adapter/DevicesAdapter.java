/*
 * Shows a list of device names as a RecyclerView, one item_bluetooth_device row per name, with
 * every third row offset differently. When a row's button is tapped, the adapter reads the stored
 * pin from the "krypto" preferences and passes the name, plus whether no pin is stored, to the
 * SelectDeviceListener. refreshTokenList swaps in a new list and redraws every row.
 */
package com.gartenex.kryptos.adapter;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.gartenex.kryptos.R;

import java.util.List;

public class DevicesAdapter extends RecyclerView.Adapter<DevicesAdapter.ViewHolder> {

    private List<String> mDevices;
    private Context mContext;
    private SelectDeviceListener listener;
    /**
     * Replaces the list reference rather than its contents, and notifyDataSetChanged makes
     * RecyclerView rebind every visible row against the new list.
     */
    public void refreshTokenList(List<String> devices){
           this.mDevices = devices;
          notifyDataSetChanged();
    }
    public DevicesAdapter(final List<String> devices, Context context, SelectDeviceListener listener) {
        this.mDevices = devices;
        this.mContext = context;
        this.listener = listener;
    }

    @NonNull
    @Override
    public DevicesAdapter.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_bluetooth_device, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull final ViewHolder holder, final int position) {
        final String deviceName = mDevices.get(position);
        holder.txtDeviceName.setText(deviceName);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParams.gravity = Gravity.CENTER;
        // Sets a top margin by place in each group of three: positions 0 and 2 get 100, position 1
        // gets 5, then the pattern repeats (position 4 gives (4+1)%3 = 2, so 5).
        if (((position + 1) % 3) != 2) {
            layoutParams.setMargins(0, 100, 0, 0);
            holder.btnDevice.setLayoutParams(layoutParams);
        } else {
            layoutParams.setMargins(0, 5, 0, 0);
            holder.btnDevice.setLayoutParams(layoutParams);
        }
        holder.btnDevice.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The pin is read at tap time, not bind time, so a pin saved after the row was
                // drawn still counts; the second argument is true only when no "pin" entry exists.
                SharedPreferences sharedpreferences = mContext.getSharedPreferences("krypto", Context.MODE_PRIVATE);
                String pin = sharedpreferences.getString("pin", null);
                listener.selectDevice(mDevices.get(position), pin == null);
            }
        });
    }

    @Override
    public int getItemCount() {
        return mDevices.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {

        TextView txtDeviceName;
        ImageButton btnDevice;

        ViewHolder(View view) {
            super(view);
            txtDeviceName = view.findViewById(R.id.txt_bluetooth_device_name);
            btnDevice = view.findViewById(R.id.device_symbol);

        }
    }
}
