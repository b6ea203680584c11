/*
 * Binds each gateway of a shared list to a row and reports row clicks to a listener. The adapter
 * holds the list by reference rather than copying it. Code that fills the list therefore only has
 * to publish a gateway OK or UI update message, and the adapter redraws every row from the current
 * contents. Each row shows its gateway's display name, description, content and last-active text.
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
 * Adapter over a shared gateway list. It registers with Notify in its constructor and unregisters
 * when a 10007 message arrives or GatewayFragment's view is destroyed.
 */
public class GatewayRecyclerViewAdapter extends RecyclerView.Adapter<GatewayRecyclerViewAdapter.ViewHolder>
        implements Notify.MsgProcessInterface
{

    /**
     * Final, so it stays the listener given at construction; it may be null, which the click
     * handler checks.
     */
    private final OnListFragmentInteractionListener mListener;

    public GatewayRecyclerViewAdapter(List<Data.Gateway> items, OnListFragmentInteractionListener listener) {
        // Keeps the caller's list object, so changes made to it appear after the next
        // notifyDataSetChanged.
        mValues = items;
        mListener = listener;
        // Every adapter built here becomes a separate Notify receiver until one of its stop paths
        // runs.
        Notify.loopStart(this);
    }

    @Override
    public GatewayRecyclerViewAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.gateway_item, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final GatewayRecyclerViewAdapter.ViewHolder holder, int position) {
        holder.mItem = mValues.get(position);
        // The id view gets the display name, and the address view gets desc.
        holder.mIdView.setText(holder.mItem.getDisplayName());
        holder.mAddressView.setText(holder.mItem.desc);
        holder.mContentView.setText(holder.mItem.getContent());
        holder.mLastActiveView.setText(holder.mItem.getLastActive(true));
        // The click listener is reset on every bind. It reads holder.mItem at click time, so it reports
        // the gateway currently bound to this row.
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
    }

    @Override
    public int getItemCount() {
        return mValues.size();
    }

    /**
     * The host activity implements this; both fragments cast their context to a listener like it
     * in onAttach.
     */
    public interface OnListFragmentInteractionListener {
        void onListFragmentInteraction(Data.Gateway item);
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        public final View mView;
        public final ImageView mIconView;
        public final TextView mIdView;
        public final TextView mAddressView;
        public final TextView mContentView;
        public final TextView mLastActiveView;
        public Data.Gateway mItem;

        public ViewHolder(View view) {
            super(view);
            mView = view;
            mIconView = view.findViewById(R.id.icon);
            mIdView = view.findViewById(R.id.id);
            mAddressView = view.findViewById(R.id.address);
            mContentView = view.findViewById(R.id.content);
            mLastActiveView = view.findViewById(R.id.last_active);
        }

        @Override
        public String toString() {
            // Adds the bound content text, in quotes, to the default ViewHolder string.
            return super.toString() + " '" + mContentView.getText() + "'";
        }
    }

    /**
     * This is the same list object passed to the constructor, and it is never reassigned.
     */
    private final List<Data.Gateway> mValues;

    private static final String TAG = GatewayRecyclerViewAdapter.class.getSimpleName();

    @Override
    public String getNotifyName() {return TAG;}

    @Override
    public void MsgProcess(NotifyMsg p) {
        switch (p.getMsgType()) {
            case NotifyMsg.MT_GET_GATEWAYS_OK:
            case NotifyMsg.MT_UI_GATEWAY_UPDATE:
                // Redraws all rows from mValues; no item position is taken from the message.
                notifyDataSetChanged();
                break;
            case NotifyMsg.MT_REQ_LOGOUT:
                // Nothing here registers again after this, so the adapter ignores all later
                // messages.
                Notify.loopStop(this);
        }
    }

}
