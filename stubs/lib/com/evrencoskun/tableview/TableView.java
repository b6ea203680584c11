// Stand-in for the TableView library (not served here): only the members this app calls. A plain
// view that lays out the adapter's column headers, row headers and cells as a grid (a TableLayout
// inside a vertical and a horizontal scroll view) and reports clicks and long presses to its
// ITableViewListener.
package com.evrencoskun.tableview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TableRow;

import com.evrencoskun.tableview.adapter.AbstractTableAdapter;
import com.evrencoskun.tableview.adapter.recyclerview.holder.AbstractViewHolder;
import com.evrencoskun.tableview.listener.ITableViewListener;

import java.util.List;

/**
 * The first grid row holds the corner view and the column headers, each later row its row header
 * and cells, so a column is as wide as its widest item. Headers scroll with the cells.
 */
public class TableView extends FrameLayout {

    private final TableLayout mGrid;
    private AbstractTableAdapter<?, ?, ?> mAdapter;
    private ITableViewListener mTableViewListener;

    public TableView(Context context) {
        this(context, null);
    }

    /**
     * The corner, the headers and the cells all sit in one TableLayout inside two scroll views,
     * unlike the library, whose column and row headers stay pinned in their own RecyclerViews
     * while the cells scroll.
     */
    public TableView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mGrid = new TableLayout(context);
        HorizontalScrollView horizontal = new HorizontalScrollView(context);
        horizontal.addView(mGrid, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        ScrollView vertical = new ScrollView(context);
        vertical.addView(horizontal, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        addView(vertical, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    public void setAdapter(AbstractTableAdapter<?, ?, ?> adapter) {
        if (mAdapter != null) {
            mAdapter.setTableView(null);
        }
        mAdapter = adapter;
        if (adapter != null) {
            adapter.setTableView(this);
        }
        showItems();
    }

    public void setTableViewListener(ITableViewListener listener) {
        mTableViewListener = listener;
    }

    /**
     * Rebuilds the grid from the adapter's items; the adapter calls it from setAllItems.
     */
    public void showItems() {
        mGrid.removeAllViews();
        if (mAdapter != null) {
            fillGrid(mAdapter);
        }
    }

    /**
     * Every item gets a newly created and bound holder on each rebuild, with no view recycling,
     * unlike the library's RecyclerView-backed rows and columns.
     */
    private <CH, RH, C> void fillGrid(AbstractTableAdapter<CH, RH, C> adapter) {
        List<CH> columnHeaders = adapter.getColumnHeaderItems();
        List<RH> rowHeaders = adapter.getRowHeaderItems();
        List<List<C>> cells = adapter.getCellItems();

        TableRow headerRow = new TableRow(getContext());
        View corner = adapter.onCreateCornerView(headerRow);
        headerRow.addView(corner != null ? corner : new View(getContext()));
        for (int column = 0; column < columnHeaders.size(); column++) {
            AbstractViewHolder holder = adapter.onCreateColumnHeaderViewHolder(headerRow);
            adapter.onBindColumnHeaderViewHolder(holder, columnHeaders.get(column), column);
            listenTo(holder, column, -1);
            headerRow.addView(holder.itemView);
        }
        mGrid.addView(headerRow);

        int rowCount = Math.max(rowHeaders.size(), cells.size());
        for (int row = 0; row < rowCount; row++) {
            TableRow tableRow = new TableRow(getContext());
            if (row < rowHeaders.size()) {
                AbstractViewHolder holder = adapter.onCreateRowHeaderViewHolder(tableRow);
                adapter.onBindRowHeaderViewHolder(holder, rowHeaders.get(row), row);
                listenTo(holder, -1, row);
                tableRow.addView(holder.itemView);
            } else {
                tableRow.addView(new View(getContext()));
            }
            List<C> rowCells = row < cells.size() ? cells.get(row) : null;
            if (rowCells != null) {
                for (int column = 0; column < rowCells.size(); column++) {
                    AbstractViewHolder holder = adapter.onCreateCellViewHolder(tableRow);
                    adapter.onBindCellViewHolder(holder, rowCells.get(column), column, row);
                    listenTo(holder, column, row);
                    tableRow.addView(holder.itemView);
                }
            }
            mGrid.addView(tableRow);
        }
    }

    // A column of -1 marks a row header, a row of -1 a column header.
    private void listenTo(final AbstractViewHolder holder, final int column, final int row) {
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ITableViewListener listener = mTableViewListener;
                if (listener == null) {
                    return;
                }
                if (column < 0) {
                    listener.onRowHeaderClicked(holder, row);
                } else if (row < 0) {
                    listener.onColumnHeaderClicked(holder, column);
                } else {
                    listener.onCellClicked(holder, column, row);
                }
            }
        });
        holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                ITableViewListener listener = mTableViewListener;
                if (listener == null) {
                    return false;
                }
                if (column < 0) {
                    listener.onRowHeaderLongPressed(holder, row);
                } else if (row < 0) {
                    listener.onColumnHeaderLongPressed(holder, column);
                } else {
                    listener.onCellLongPressed(holder, column, row);
                }
                return true;
            }
        });
    }
}
