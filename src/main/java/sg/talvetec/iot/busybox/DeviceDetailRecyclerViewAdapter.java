/*
 * Renders DeviceDetail items as label/value rows in a RecyclerView and forwards taps on editable
 * rows to the listener, which DeviceDetailActivity implements. The list shown is whatever
 * DeviceDetail.Items holds when UpdateItems runs. Notify device-update messages only repaint the
 * rows; they do not rebuild them.
 */
package sg.talvetec.iot.busybox;

import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

/**
 * Registers itself with Notify on construction and stays registered until message 10007 or the
 * activity's onDestroy, independently of its onStart and onStop.
 */
public class DeviceDetailRecyclerViewAdapter extends RecyclerView.Adapter<DeviceDetailRecyclerViewAdapter.ViewHolder> implements Notify.MsgProcessInterface {
    private static final String TAG = DeviceDetailRecyclerViewAdapter.class.getSimpleName();
    private String mDevEUI;
    private List<DeviceDetail.DeviceDetailItem> mValues;
    private final OnListFragmentInteractionListener mListener;

    /**
     * Rebuilds the items through detail.InitItems and then re-reads the static DeviceDetail.Items
     * field. The displayed list is therefore that field's value after the call, not anything held
     * by detail itself.
     */
    public void UpdateItems(DeviceDetail detail) {
        detail.InitItems();
        mValues = DeviceDetail.Items;
        notifyDataSetChanged();
    }

    public DeviceDetailRecyclerViewAdapter(String devEUI, List<DeviceDetail.DeviceDetailItem> items, OnListFragmentInteractionListener listener) {
        mValues = items;
        mListener = listener;
        mDevEUI = devEUI;
        Notify.loopStart(this);
    }

    @Override
    public String getNotifyName() {
        return TAG;
    }
    @Override
    public void MsgProcess(NotifyMsg msg) {
        switch(msg.getMsgType()){
            case NotifyMsg.MT_REQ_LOGOUT:
                Notify.loopStop(this);
                break;
            case NotifyMsg.MT_UI_DEVICE_UPDATE:
                // A null first parameter repaints for any device; otherwise the EUI must match
                // exactly, case included.
                if(msg.strParam[0] == null || msg.strParam[0].equals(mDevEUI)) {
                    notifyDataSetChanged();
                }
                break;
        }
    }
    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.device_detail_item, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        holder.mItem = mValues.get(position);
        holder.mIdView.setText(mValues.get(position).getId());
        holder.mMoreView.setVisibility(mValues.get(position).isShowMore() ? View.VISIBLE : View.INVISIBLE);
        Object value = mValues.get(position).getValue();
        // Values are either plain strings or styled text; any value that isn't a String is cast to
        // Spanned.
        if(value instanceof String)
            holder.mDetailView.setText((String)value);
        else
            holder.mDetailView.setText((Spanned) value);

        // Only rows with the 'more' arrow are clickable. The listener is cleared otherwise because
        // a recycled holder may still carry one from an editable row.
        if (mValues.get(position).isShowMore()) {
            holder.mView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // holder.mItem is read at click time, so the click reports the item the holder
                    // is bound to at that moment.
                    if (null != mListener) {
                        // Notify the listener that an item has been selected.
                        mListener.onListFragmentInteraction(holder.mItem);
                    }
                }
            });
        } else {
            holder.mView.setOnClickListener(null);
        }
    }

    @Override
    public int getItemCount() {
        return mValues.size();
    }

    /**
     * Caches the row's label, value and arrow views so binding doesn't look them up again.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        public final View mView;
        public final TextView mIdView;
        public final TextView mDetailView;
        public final ImageView mMoreView;
        public DeviceDetail.DeviceDetailItem mItem;

        public ViewHolder(View view) {
            super(view);
            mView = view;
            mIdView = view.findViewById(R.id.id);
            mDetailView = view.findViewById(R.id.detail);
            mMoreView = view.findViewById(R.id.more);
        }

        @Override
        public String toString() {
            return super.toString() + " '" + mDetailView.getText() + "'";
        }
    }
    /**
     * Implemented by DeviceDetailActivity to open the editor for a tapped row.
     */
    public interface OnListFragmentInteractionListener {
        void onListFragmentInteraction(DeviceDetail.DeviceDetailItem item);
    }
}
