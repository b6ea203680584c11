/*
 * Binds each alarm in the list to a row showing its serial number, detail text, last-active time
 * and a device-type icon, and passes row clicks to the listener. It redraws all rows on
 * MT_UI_ALARM_UPDATE or MT_GET_ALARM_OK, so the list itself is filled elsewhere and only read
 * here.
 */
package sg.talvetec.iot.busybox;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

/**
 * {@link RecyclerView.Adapter} that can display a {@link alarmsResponseBean.ResultBean} and makes a call to the
 * specified {@link OnListFragmentInteractionListener}.
 */
public class AlarmRecyclerViewAdapter extends RecyclerView.Adapter<AlarmRecyclerViewAdapter.ViewHolder> implements Notify.MsgProcessInterface{
    /**
     * Registers with Notify in its constructor rather than a lifecycle callback, and unregisters
     * on message 10007 or when AlarmFragment's view is destroyed.
     */
    private static final String TAG = AlarmRecyclerViewAdapter.class.getSimpleName();

    /**
     * The caller's list itself is stored, so getItemCount and binding read its current contents,
     * and changes become visible after notifyDataSetChanged.
     */
    private final List<alarmsResponseBean.ResultBean> mValues;
    private final OnListFragmentInteractionListener mListener;

    public AlarmRecyclerViewAdapter(List<alarmsResponseBean.ResultBean> items, OnListFragmentInteractionListener listener) {
        mValues = items;
        mListener = listener;
        Notify.loopStart(this);
    }//AlarmRecyclerViewAdapter

    @Override
    public String getNotifyName() {
        return TAG;
    }//getNotifyName

    @Override
    public void MsgProcess(NotifyMsg msg) {
        switch (msg.getMsgType()) {
            case NotifyMsg.MT_UI_ALARM_UPDATE:
            case NotifyMsg.MT_GET_ALARM_OK:
                // Both messages cause a full rebind, because neither says which rows changed.
                notifyDataSetChanged();
                break;
            case NotifyMsg.MT_REQ_LOGOUT:
                Notify.loopStop(this);
                break;
            default:
                break;
        }
    }//MsgProcess

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.alarm_item, parent, false);
        return new ViewHolder(view);
    }//onCreateViewHolder

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        // Storing the item on the holder lets the click listener report whichever alarm the row
        // shows at click time, even after the holder is reused.
        holder.mItem = mValues.get(position);
        holder.mIdView.setText(holder.mItem.getSn());
        holder.mDetailView.setText(holder.mItem.getDetail());
        holder.mLastActiveView.setText(Data.getLastActive(true, holder.mItem.getTime()));

        // pick the icon by device type
        switch (holder.mItem.getDevType()) {
            case -2:
            {
                holder.mIconView.setImageResource(R.mipmap.gateway);
                break;
            }
            case Data.Device.DEV_TYPE_CYBLE:
            {
                holder.mIconView.setImageResource(R.mipmap.cyble);
                break;
            }
            case Data.Device.DEV_TYPE_485_BRIDGE:
            {
                holder.mIconView.setImageResource(R.mipmap.rs485);
                break;
            }
            case Data.Device.DEV_TYPE_WATER_VALVE:
            {
                holder.mIconView.setImageResource(R.mipmap.water);
                break;
            }
            case Data.Device.DEV_TYPE_GAS_VALVE:
            {
                holder.mIconView.setImageResource(R.mipmap.gas);
                break;
            }
            case Data.Device.DEV_TYPE_ENERGY_METER:
            {
                holder.mIconView.setImageResource(R.mipmap.energy);
                break;
            }
            case Data.Device.DEV_TYPE_CT_METER:
            {
                holder.mIconView.setImageResource(R.mipmap.ct);
                break;
            }
            // Gas and pulse devices share the pulse icon.
            case Data.Device.DEV_TYPE_GAS:
            {
                holder.mIconView.setImageResource(R.mipmap.pulse);
                break;
            }
            case Data.Device.DEV_TYPE_PULSE:
            {
                holder.mIconView.setImageResource(R.mipmap.pulse);
                break;
            }
            case Data.Device.DEV_TYPE_485_SLAVE:
            {
                holder.mIconView.setImageResource(R.mipmap.slave);
                break;
            }
            // The light and valve-controller icons are fixed images chosen by device type alone,
            // whatever the device's state.
            case Data.Device.DEV_TYPE_LED_LIGHT:
            {
                holder.mIconView.setImageResource(R.mipmap.light_off);
                break;
            }
            case Data.Device.DEV_TYPE_VALVE_CONTROLLER:
            {
                holder.mIconView.setImageResource(R.mipmap.valve_close);
                break;
            }
            case Data.Device.DEV_TYPE_VINEXT_TEMP:
            {
                holder.mIconView.setImageResource(R.mipmap.hyg);
                break;
            }
            case Data.Device.DEV_TYPE_CAYENNE_SENSOR:
            {
                holder.mIconView.setImageResource(R.mipmap.sensor);
                break;
            }
            // Any type not matched above shows the unknown icon.
            default:
            {
                holder.mIconView.setImageResource(R.mipmap.unknown);
                break;
            }
        }

        // The listener may be null, as it is when the fragment was not attached while building the
        // adapter, so clicks are then ignored.
        holder.mView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (null != mListener) {
                    // Notify the active callbacks interface (the activity, if the
                    // fragment is attached to one) that an item has been selected.
                    mListener.onListFragmentInteraction(holder.mItem);
                }
            }
        });
    }//onBindViewHolder


    @Override
    public int getItemCount() {
        return mValues.size();
    }//getItemCount

    /**
     * Looks up the row's views once, so binding only sets their contents.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        public final View mView;
        public final ImageView mIconView;
        public final TextView mIdView;
        public final TextView mDetailView;
        public final TextView mLastActiveView;
        public alarmsResponseBean.ResultBean mItem;

        public ViewHolder(View view) {
            super(view);
            mView = view;
            mIconView = view.findViewById(R.id.icon);
            mIdView = view.findViewById(R.id.id);
            mDetailView = view.findViewById(R.id.detail);
            mLastActiveView = view.findViewById(R.id.last_active);
        }//ViewHolder

        @Override
        public String toString() {
            // Adds the detail text to the default description.
            return super.toString() + " '" + mDetailView.getText() + "'";
        }//toString
    }//class ViewHolder

    /**
     * This interface must be implemented by activities that contain the alarm
     * fragment to allow a click on an alarm item to be communicated
     * to the activity.
     */
    public interface OnListFragmentInteractionListener {
        void onListFragmentInteraction(alarmsResponseBean.ResultBean item);
    }//interface OnListFragmentInteractionListener

}//class AlarmRecyclerViewAdapter
