/*
 * Shows the shared Data.Alarms list and fetches more alarms in two ways. Swipe-to-refresh asks for
 * entries starting from the first listed alarm. Scrolling to the bottom loads older ones, first
 * from the local database through Data.alarmDBGet and otherwise from the server through
 * MT_REQ_GET_ALARM. The adapter redraws the list when the reply arrives, while this fragment only
 * stops the spinner or shows the error. The host activity must implement
 * OnListFragmentInteractionListener, because onAttach casts the context to it.
 */
package sg.talvetec.iot.busybox;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

/**
 * A fragment representing a list of Items.
 * <p/>
 * Activities containing this fragment MUST implement the
 * {@link AlarmRecyclerViewAdapter.OnListFragmentInteractionListener} interface.
 */
public class AlarmFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener, Notify.MsgProcessInterface {
    private static final String TAG = AlarmFragment.class.getSimpleName();
    private RecyclerView mRecyclerView;
    private View mView;
    /**
     * Set in onAttach and cleared in onDetach; the adapter keeps the reference it was given in
     * onCreateView.
     */
    private AlarmRecyclerViewAdapter.OnListFragmentInteractionListener mItemClickListener;
    private SwipeRefreshLayout swipeRefreshLayout;

    /**
     * Mandatory empty constructor for the fragment manager to instantiate the
     * fragment (e.g. upon screen orientation changes).
     */
    public AlarmFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }//onCreate

    @Override
    public void onStart() {
        super.onStart();
        Notify.loopStart(this);
    }//onStart

    @Override
    public void onStop() {
        super.onStop();
        Notify.loopStop(this);
    }//onStop

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        mView = inflater.inflate(R.layout.fragment_alarm, container, false);

        // Set the adapter
        Context context = mView.getContext();
        mRecyclerView = mView.findViewById(R.id.alarm_list);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(context));
        // The adapter receives Data.Alarms itself, so it sees every change to that list.
        // Constructing it also registers it with Notify, which onDestroyView undoes.
        mRecyclerView.setAdapter(new AlarmRecyclerViewAdapter(Data.Alarms, mItemClickListener));

        swipeRefreshLayout = mView.findViewById(R.id.swipe_refresh_layout);

        swipeRefreshLayout.setColorSchemeResources(R.color.google_blue,
                R.color.google_green,
                R.color.google_red,
                R.color.google_yellow);

        swipeRefreshLayout.setOnRefreshListener(this);

        initLoadMoreListener();

        mRecyclerView.addItemDecoration(new RecycleViewDivider(context, LinearLayout.HORIZONTAL,2, Color.GRAY));

        return mView;
    }//onCreateView

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The adapter registered itself with Notify; a new view brings a new adapter.
        Notify.loopStop((AlarmRecyclerViewAdapter) mRecyclerView.getAdapter());
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A host that does not implement the listener interface causes a ClassCastException here.
        mItemClickListener = (AlarmRecyclerViewAdapter.OnListFragmentInteractionListener)context;
    }//onAttach

    @Override
    public void onDetach() {
        super.onDetach();
        mItemClickListener = null;
    }//onDetach

    @Override
    public void onRefresh() {
        // With an empty list the start ID is "-1"; otherwise it is the ID of the first listed
        // alarm. For example, a first ID of 120 with EntriesOneTime 20 sends "120", "20".
        String count = String.format("%d", MyDatabaseHelper.EntriesOneTime);

        // parameters:
        //    begin ID, if -1, fetch from end.
        //    number of records
        Notify.publish(NotifyMsg.MT_REQ_GET_ALARM,
                Data.Alarms.size() == 0 ? "-1" : String.format("%d", Data.Alarms.get(0).getId()),
                count);
    }//onRefresh

    private void initLoadMoreListener() {
        mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            // Updated on every scroll event so the idle check can compare it with the item count.
            int lastVisibleItem;

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);

                // Loading starts only when scrolling stops with the final item visible; for
                // example, 30 items with position 29 as the last visible one.
                if (newState == RecyclerView.SCROLL_STATE_IDLE
                        && lastVisibleItem + 1 == mRecyclerView.getAdapter().getItemCount()) {

                    int begin = Data.alarmMinID();
                    // A smallest ID of 1 or less means begin-1 would go below 1, so nothing older
                    // is requested.
                    if(begin <= 1)
                        return;

                    // A positive count from the local database is enough: the list is redrawn and
                    // no server request is made.
                    if(Data.alarmDBGet(begin) > 0) {
                        mRecyclerView.getAdapter().notifyDataSetChanged();
                        return;
                    }

                    // The spinner is cleared when MT_GET_ALARM_OK or MT_GET_ALARM_FAILED arrives.
                    swipeRefreshLayout.setRefreshing(true);

                    // A negative count asks for older entries. For example, a smallest ID of 101
                    // with EntriesOneTime 20 sends "100", "-20".
                    String count = String.format("-%d", MyDatabaseHelper.EntriesOneTime);

                    // parameters:
                    //    begin ID
                    //    number of records, negative to fetch older entries
                    Notify.publish(NotifyMsg.MT_REQ_GET_ALARM,
                            String.format("%d", begin-1),
                            count);
                }
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                lastVisibleItem = ((LinearLayoutManager) recyclerView.getLayoutManager()).findLastVisibleItemPosition();
            }
        });
    }//initLoadMoreListener

    @Override
    public String getNotifyName() {
        return TAG;
    }//getNotifyName

    @Override
    public void MsgProcess(NotifyMsg msg) {
        switch (msg.getMsgType()) {
            // Only the spinner is handled here; the adapter redraws the list on this same message.
            case NotifyMsg.MT_GET_ALARM_OK: {
                swipeRefreshLayout.setRefreshing(false);
                break;
            }
            case NotifyMsg.MT_GET_ALARM_FAILED: {
                swipeRefreshLayout.setRefreshing(false);
                String postfix = msg.strParam[0]!=null?": " + msg.strParam[0]:"!";
                Toast.makeText(mView.getContext(), "Refresh failed" + postfix, Toast.LENGTH_SHORT).show();

                break;
            }
            case NotifyMsg.MT_REQ_LOGOUT:
                // Unregisters on logout; onStop would otherwise do it later.
                Notify.loopStop(this);
                break;
            default:
                break;
        }
    }//MsgProcess

}//class AlarmFragment
