/*
 * Receives click and long-press callbacks from a TableView and reports each cell, column header or
 * row header click by passing a message with its positions to showToast. A cell click also stops
 * the table's parent from intercepting the touch. Long presses on either header do nothing.
 */
package sg.talvetec.iot.busybox;

import android.content.Context;
import android.util.Log;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import com.evrencoskun.tableview.TableView;
import com.evrencoskun.tableview.listener.ITableViewListener;

public class TableViewListener implements ITableViewListener {

    private Context mContext;
    private Toast mToast;
    private TableView mTableView;

    /**
     * Keeps the table so that cell clicks can reach its parent view.
     */
    public TableViewListener(TableView tableView) {
        this.mContext = tableView.getContext();
        this.mTableView = tableView;
    }

    @Override
    public void onCellClicked(RecyclerView.ViewHolder viewHolder, int columnPosition,
                              int rowPosition) {
        showToast("Cell " + columnPosition + " " + rowPosition + " has been clicked.");

        // Tells the parent, and through it each ancestor, not to intercept the rest of this touch
        // gesture, so an enclosing scrolling view does not take it over.
        mTableView.getParent().requestDisallowInterceptTouchEvent(true);
    }

    @Override
    public void onCellLongPressed(RecyclerView.ViewHolder viewHolder, int columnPosition,
                                  int rowPosition) {
        showToast("Cell " + columnPosition + " " + rowPosition + " has been long pressed.");
    }

    @Override
    public void onColumnHeaderClicked(RecyclerView.ViewHolder viewHolder, int columnPosition) {
        showToast("Column header  " + columnPosition + " has been clicked.");
    }

    @Override
    public void onColumnHeaderLongPressed(RecyclerView.ViewHolder viewHolder, int columnPosition) {
    }

    @Override
    public void onRowHeaderClicked(RecyclerView.ViewHolder viewHolder, int rowPosition) {
        showToast("Row header " + rowPosition + " has been clicked.");
    }

    @Override
    public void onRowHeaderLongPressed(RecyclerView.ViewHolder viewHolder, int rowPosition) {
    }

    // Only logs the message; no toast is shown.
    private void showToast(String message) {
        Log.e("TVL", " ====> " + message);
    }

}
