/*
 * Shows the shared device list in a pull-to-refresh list with a search box, and works with the
 * rest of the app through Notify messages. A swipe publishes a device request, and the OK or
 * FAILED reply stops the spinner; a failure also shows a toast. Each edit in the search box is
 * published as a search update. The fragment handles messages only between onStart and onStop,
 * while the list adapter is unregistered when the view is destroyed.
 */
package sg.talvetec.iot.busybox;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

public class DeviceFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener, Notify.MsgProcessInterface {

	private SwipeRefreshLayout swipeRefreshLayout;
    private MyDeviceRecyclerViewAdapter.OnListFragmentInteractionListener mItemClickListener;
	private View mView;
	private RecyclerView mRecyclerView;
	/**
	 * Public; null until onCreateView has run.
	 */
	public EditText tvSearch;
	private ImageView ivDelete;
    
    public DeviceFragment() {
	}
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    }
    
	@Override
	public void onStart() {
		super.onStart();
        // Registers each time the fragment starts and is paired with loopStop in onStop, so
        // replies arriving while stopped are not handled here.
        Notify.loopStart(this);
		
	}
	@Override
	public void onStop() {
		Notify.loopStop(this);
		super.onStop();

	}
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		mView = inflater.inflate(R.layout.fragment_device_list, container, false);
		
		// Set the adapter
		Context context = mView.getContext();
		mRecyclerView = mView.findViewById(R.id.device_list);
		mRecyclerView.setLayoutManager(new LinearLayoutManager(context));
		// The adapter gets the shared Data.Devices list and the listener stored by onAttach, which
		// the fragment lifecycle runs before onCreateView.
		mRecyclerView.setAdapter(new MyDeviceRecyclerViewAdapter(Data.Devices, mItemClickListener));

		swipeRefreshLayout = mView.findViewById(R.id.swipe_refresh_layout);
		swipeRefreshLayout.setColorSchemeResources(R.color.google_blue,
				R.color.google_green,
				R.color.google_red,
				R.color.google_yellow);
		swipeRefreshLayout.setOnRefreshListener(this);
		mRecyclerView.addItemDecoration(new RecycleViewDivider(context, LinearLayoutManager.HORIZONTAL, 2, Color.GRAY));

		tvSearch = mView.findViewById(R.id.searchText);
		ivDelete = mView.findViewById(R.id.search_iv_delete);
		ivDelete.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Clearing the text fires afterTextChanged below, which hides this button and
				// publishes an empty search string.
				tvSearch.setText("");
			}
		});

		if (tvSearch != null) {
			tvSearch.addTextChangedListener(new TextWatcher() {
				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {

				}

				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {

				}

				@Override
				public void afterTextChanged(Editable s) {

					if (ivDelete != null) {
						// Example: typing "a" shows the button; deleting back to length 0 hides it
						// with GONE, so it takes no space.
						if (s.length() > 0) {
							if (ivDelete.getVisibility() != View.VISIBLE) {
								ivDelete.setVisibility(View.VISIBLE);
							}
						} else {
							ivDelete.setVisibility(View.GONE);
						}
					}

					// publish the search filter text
					Notify.publish(NotifyMsg.MT_SEARCH_UPDATE, s.toString());
				}
			});
		}

		return mView;
	}

	/**
	 * Sets the search bar state: 0 hides it and clears the text, 1 shows it and focuses the box,
	 * and any other value toggles it. Returns whether the bar ends up visible, so show=2 on a
	 * hidden bar shows it and returns true; a missing layout also returns false.
	 */
	public boolean showSearch(int show) {

		FrameLayout searchLayout = mView.findViewById(R.id.search_layout);
		if (searchLayout == null) return false;

		switch (show) {
			case 0:
				searchLayout.setVisibility(View.GONE);
				// Clearing goes through the text watcher, so hiding the bar also publishes an
				// empty search update.
				if (tvSearch != null) tvSearch.setText("");
				break;
			case 1:
				searchLayout.setVisibility(View.VISIBLE);
				if (tvSearch != null) tvSearch.requestFocus();
				break;
			default:
				if (searchLayout.getVisibility() == View.GONE) {
					searchLayout.setVisibility(View.VISIBLE);
					tvSearch.requestFocus();
				} else {
					searchLayout.setVisibility(View.GONE);
					if (tvSearch != null) tvSearch.setText("");
				}
		}

		return searchLayout.getVisibility() == View.VISIBLE;
	}

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The adapter registered itself with Notify; a new view brings a new adapter.
        Notify.loopStop((MyDeviceRecyclerViewAdapter) mRecyclerView.getAdapter());
    }

    @Override
    public void onAttach(Context context) {
		super.onAttach(context);
		// Precondition: the host activity must implement the device-list listener, or this cast
		// throws ClassCastException.
		mItemClickListener = (MyDeviceRecyclerViewAdapter.OnListFragmentInteractionListener) context;
    }

    @Override
    public void onDetach() {
		super.onDetach();
		mItemClickListener = null;
    }

    @Override
    public void onRefresh() {
		// The spinner started by the swipe keeps running until MsgProcess sees the OK or FAILED
		// reply.
		Notify.publish(new NotifyMsg(NotifyMsg.MT_REQ_GET_DEVICES));
	}

    //Notify:
    private static final String TAG = DeviceFragment.class.getSimpleName();
    @Override
    public String getNotifyName() {return TAG;}

    @Override
    public void MsgProcess(NotifyMsg p) {
        switch (p.getMsgType()) {
            case NotifyMsg.MT_REQ_LOGOUT:
                // Logout unregisters the fragment; the next onStart registers it again.
                Notify.loopStop(this);
                break;
            case NotifyMsg.MT_GET_DEVICES_OK:
            	swipeRefreshLayout.setRefreshing(false);
            	break;
            case NotifyMsg.MT_GET_DEVICES_FAILED:
				swipeRefreshLayout.setRefreshing(false);
				// Example: strParam[0] = "timeout" gives "Refresh failed: timeout", and null gives
				// "Refresh failed!".
				String postfix = p.strParam[0] != null ? ": " + p.strParam[0] : "!";
            	Toast.makeText(mView.getContext(), "Refresh failed" + postfix, Toast.LENGTH_SHORT).show();
            	break;
        }
            
    }
}
