/*
 * Shows the shared gateway list in a pull-to-refresh list. A swipe publishes a gateway request
 * through Notify, and the fragment stops the spinner when the OK or FAILED reply comes back,
 * showing a toast on failure. It handles messages only between onStart and onStop. Its list
 * adapter redraws on its own Notify messages and is unregistered when the view is destroyed. The
 * host activity must implement the gateway-list click listener.
 */
package sg.talvetec.iot.busybox;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

public class GatewayFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener, Notify.MsgProcessInterface {

	private View mView;
	private RecyclerView mRecyclerView;
	private SwipeRefreshLayout swipeRefreshLayout;
    private GatewayRecyclerViewAdapter.OnListFragmentInteractionListener mItemClickListener;
    
    public GatewayFragment() {
	}
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    }
    
	@Override
	public void onStart() {
		super.onStart();
        Notify.loopStart(this);
		
	}
	@Override
	public void onStop() {
        super.onStop();
        Notify.loopStop(this);
		
	}
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		mView = inflater.inflate(R.layout.fragment_gateway, container, false);
		
		// Set the adapter
		Context context = mView.getContext();
		mRecyclerView = mView.findViewById(R.id.gateway_list);
		mRecyclerView.setLayoutManager(new LinearLayoutManager(context));
		// Passes the Data.Gateways list itself, so the adapter redraws from the same list whenever
		// it receives a gateway update.
		mRecyclerView.setAdapter(new GatewayRecyclerViewAdapter(Data.Gateways, mItemClickListener));

		swipeRefreshLayout = mView.findViewById(R.id.swipe_refresh_layout);
		swipeRefreshLayout.setColorSchemeResources(R.color.google_blue,
				R.color.google_green,
				R.color.google_red,
				R.color.google_yellow);
		swipeRefreshLayout.setOnRefreshListener(this);
		mRecyclerView.addItemDecoration(new RecycleViewDivider(context, LinearLayoutManager.HORIZONTAL, 2, Color.GRAY));

		return mView;
	}

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The adapter registered itself with Notify; a new view brings a new adapter.
        Notify.loopStop((GatewayRecyclerViewAdapter) mRecyclerView.getAdapter());
    }

    @Override
    public void onAttach(Context context) {
		super.onAttach(context);
        // Throws ClassCastException if the host does not implement the gateway-list listener.
        mItemClickListener = (GatewayRecyclerViewAdapter.OnListFragmentInteractionListener)context;
    }

    @Override
    public void onDetach() {
		super.onDetach();
        // The adapter keeps its own final reference to the listener, so clearing this field only
        // affects adapters created afterwards.
        mItemClickListener = null;
    }

    @Override
    public void onRefresh() {
        // The swipe spinner keeps turning until MsgProcess gets MT_GET_GATEWAYS_OK or
        // MT_GET_GATEWAYS_FAILED.
        Notify.publish(new NotifyMsg(NotifyMsg.MT_REQ_GET_GATEWAYS));
	}

	//Notify:
    private static final String TAG = GatewayFragment.class.getSimpleName();
    @Override
    public String getNotifyName() {return TAG;}

    @Override
    public void MsgProcess(NotifyMsg p) {
        switch (p.getMsgType()) {
            case NotifyMsg.MT_REQ_LOGOUT:
                // Logout unregisters the fragment; onStart registers it again.
                Notify.loopStop(this);
                break;
            case NotifyMsg.MT_GET_GATEWAYS_OK:
                swipeRefreshLayout.setRefreshing(false);
                break;
            case NotifyMsg.MT_GET_GATEWAYS_FAILED:
                swipeRefreshLayout.setRefreshing(false);
                // Example: a null reason yields "Refresh failed!", and the reason "offline" yields
                // "Refresh failed: offline".
                String postfix = p.strParam[0] != null ? ": " + p.strParam[0] : "!";
                Toast.makeText(mView.getContext(), "Refresh failed" + postfix, Toast.LENGTH_SHORT).show();
                break;
        }
    }


}
