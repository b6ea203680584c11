/*
 * Shows devices in a RecyclerView, each row with a type icon, a battery icon, a name, an address,
 * content and last-active text. The adapter holds the full list it was given and a shown list. A
 * search message from Notify narrows the shown list by each device's Filter and restores it on an
 * empty query; the other handled messages just redraw. A tap passes the row's device to the
 * listener.
 */
package sg.talvetec.iot.busybox;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

/**
 * List adapter for devices. It registers on the Notify bus when constructed and unregisters on
 * message 10007 or when DeviceFragment's view is destroyed.
 */
public class MyDeviceRecyclerViewAdapter extends RecyclerView.Adapter<MyDeviceRecyclerViewAdapter.ViewHolder> implements Notify.MsgProcessInterface {

    private static final String TAG = MyDeviceRecyclerViewAdapter.class.getSimpleName();

    /**
     * The caller's own list object, not a copy, so changes its owner makes show up on the next
     * redraw.
     */
    private final List<Data.Device> mRawValues;
    /**
     * Either the same object as mRawValues or a filtered list built by updateSearch; binding and
     * the item count read only this one.
     */
    private List<Data.Device> mValues;
    private final OnListFragmentInteractionListener mListener;

    public MyDeviceRecyclerViewAdapter(List<Data.Device> items, OnListFragmentInteractionListener listener) {
        mRawValues = items;
        mValues = items;

        mListener = listener;

        Notify.loopStart(this);
    }

    @Override
    public String getNotifyName() {
        return TAG;
    }

    @Override
    public void MsgProcess(NotifyMsg msg){
        switch(msg.getMsgType()){
            case NotifyMsg.MT_REQ_LOGOUT:
                Notify.loopStop(this);
                break;

            case NotifyMsg.MT_GET_DEVICES_OK:
            // Only redraws. While a search is active the filtered list is not rebuilt here, so it
            // keeps the copies made at search time.
            case NotifyMsg.MT_UI_DEVICE_UPDATE:
                notifyDataSetChanged();
                break;

            case NotifyMsg.MT_SEARCH_UPDATE:
                updateSearch(msg.strParam[0]);
                break;
        }
    }

    /**
     * An empty query puts the full list back. Otherwise the shown list holds the results of
     * Duplicat() for matching devices, so a tap during a search hands the listener that object
     * rather than the entry in the full list. The query must not be null.
     */
    protected void updateSearch(String str){
        if(str.length() == 0) {
            mValues = mRawValues;
        }else{
            mValues = new ArrayList<>();
            for(Data.Device dev : mRawValues){
                if(dev.Filter(str) == true){
                    mValues.add(dev.Duplicat());
                }
            }
        }
        notifyDataSetChanged();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.fragment_device, parent, false);
        ViewHolder holder = new ViewHolder(view);
        return holder;
    }

    private void setBatteryIcon(ImageView icon, int battery){
        // Each row is a half-open range from low to high plus an icon. The ranges run without gaps
        // from 0 to 101, so the search loop always stops for 0 to 100. Example: 40 fails 25 to 40
        // and picks battery_50, and 100 lands in the last row.
        int [][] displays = {
                {0, 25, R.drawable.battery_20}, {25, 40, R.drawable.battery_30}, {40, 55, R.drawable.battery_50}, {55, 70, R.drawable.battery_60},
                {70, 85, R.drawable.battery_80}, {85, 95, R.drawable.battery_90}, {95, 101, R.drawable.battery_100}
        };

        if ((battery < 0) || (battery > 100)){
            // INVISIBLE rather than GONE keeps the icon's space in the row when the level is out
            // of range.
            icon.setVisibility(View.INVISIBLE);
        } else {
            icon.setVisibility(View.VISIBLE);
            int pic = 0;
            while(! ((displays[pic][0]<=battery) && (battery < displays[pic][1]))) pic++;
            icon.setImageResource(displays[pic][2]);
        }
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        // Rows are recycled, so every text, the icons and the click listener are set again on each
        // bind.
        holder.mItem = mValues.get(position);
        holder.mIdView.setText(holder.mItem.getDisplayName());
        holder.mAddressView.setText(holder.mItem.address);
        holder.mContentView.setText(holder.mItem.getContent());
        holder.mLastActiveView.setText(holder.mItem.getLastActive(true));

        switch (holder.mItem.devType){
            default:
                holder.mIconView.setImageResource(R.mipmap.unknown);
                break;

            // Bridges pick their icon by appType: DLMS gets its own icon, and any other type gets
            // the RS485 one.
            case Data.Device.DEV_TYPE_485_BRIDGE:
                if (holder.mItem.appType == Data.APP_TYPE_DLMS) {
                    holder.mIconView.setImageResource(R.mipmap.dlms);
                } else {
                    holder.mIconView.setImageResource(R.mipmap.rs485);
                }
                break;

            case Data.Device.DEV_TYPE_485_SLAVE:
                holder.mIconView.setImageResource(R.mipmap.slave);
                break;

            case Data.Device.DEV_TYPE_CYBLE:
                holder.mIconView.setImageResource(R.mipmap.cyble);
                break;

            case Data.Device.DEV_TYPE_VINEXT_TEMP:
                holder.mIconView.setImageResource(R.mipmap.hyg);
                break;

            case Data.Device.DEV_TYPE_CAYENNE_SENSOR:
                holder.mIconView.setImageResource(R.mipmap.sensor);
                break;

            case Data.Device.DEV_TYPE_GAS:
                holder.mIconView.setImageResource(R.mipmap.pulse);
                break;

            case Data.Device.DEV_TYPE_PULSE:
                holder.mIconView.setImageResource(R.mipmap.pulse);
                break;

            case Data.Device.DEV_TYPE_LED_LIGHT:
                // Valve-like types compare valve with "open" ignoring case, and any other value
                // shows the off or closed icon. valve must not be null for these types.
                holder.mIconView.setImageResource(holder.mItem.valve.equalsIgnoreCase("open")?R.mipmap.light_on:R.mipmap.light_off);
                break;

            case Data.Device.DEV_TYPE_GAS_VALVE:
                holder.mIconView.setImageResource(holder.mItem.valve.equalsIgnoreCase("open")?R.mipmap.gas_valve_open:R.mipmap.gas_valve_close);
                break;

            case Data.Device.DEV_TYPE_WATER_VALVE:
                holder.mIconView.setImageResource(holder.mItem.valve.equalsIgnoreCase("open")?R.mipmap.water_valve_open:R.mipmap.water_valve_close);
                break;

            case Data.Device.DEV_TYPE_VALVE_CONTROLLER:
                holder.mIconView.setImageResource(holder.mItem.valve.equalsIgnoreCase("open")?R.mipmap.valve_open:R.mipmap.valve_close);
                break;

            case Data.Device.DEV_TYPE_ENERGY_METER:
                holder.mIconView.setImageResource(holder.mItem.valve.equalsIgnoreCase("open")?R.mipmap.energy_valve_connect:R.mipmap.energy_valve_disconnect);
                break;

            case Data.Device.DEV_TYPE_CT_METER:
                holder.mIconView.setImageResource(R.mipmap.ct);
                break;
        }

        setBatteryIcon(holder.mBatteryView, holder.mItem.battery);

        // The listener reads holder.mItem at tap time, so it reports whichever device the holder
        // shows at that moment.
        holder.mView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (null != mListener) {
                    // Notify the listener that an item has been selected.
                    mListener.onListFragmentInteraction(holder.mItem);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return mValues.size();
    }

    /**
     * Looks up each child view once, when the holder is created, so binding needs no further view
     * lookups.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        public final View mView;
        public final ImageView mIconView;
        public final ImageView mBatteryView;
        public final TextView mIdView;
        public final TextView mAddressView;
        public final TextView mContentView;
        public final TextView mLastActiveView;
        public Data.Device mItem;

        public ViewHolder(View view) {
            super(view);
            mView = view;
            mIconView = view.findViewById(R.id.icon);
            mBatteryView = view.findViewById(R.id.battery);
            mIdView = view.findViewById(R.id.id);
            mAddressView = view.findViewById(R.id.address);
            mContentView = view.findViewById(R.id.content);
            mLastActiveView = view.findViewById(R.id.last_active);
        }

        @Override
        public String toString() {
            return super.toString() + " '" + mContentView.getText() + "'";
        }
    }

    public interface OnListFragmentInteractionListener {
        void onListFragmentInteraction(Data.Device aDevice);
    }
}
