package sg.talvetec.iot.busybox;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

/**
 * Base of the tab fragments: inflates the layout that getLayoutId names, then lets the fragment
 * set up its views and ask the server for its data.
 */
public abstract class BaseFragment extends Fragment {

    public abstract int getLayoutId();

    protected abstract void initView();

    protected abstract void getDataFromServer();

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(getLayoutId(), container, false);

        initView();
        getDataFromServer();
        return view;
    }
}
