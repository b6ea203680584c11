// Stand-in for the TableView library (not served here): only the members this app calls. A table
// adapter holding the column headers, row headers and cells given to setAllItems; the TableView it
// is set on asks it for a holder per item and lays those out as a grid.
package com.evrencoskun.tableview.adapter;

import android.view.View;
import android.view.ViewGroup;

import com.evrencoskun.tableview.TableView;
import com.evrencoskun.tableview.adapter.recyclerview.holder.AbstractViewHolder;

import java.util.ArrayList;
import java.util.List;

/**
 * CH is the column header type, RH the row header type and C the cell type. Cells are given row by
 * row: cells.get(row).get(column).
 */
public abstract class AbstractTableAdapter<CH, RH, C> {

    private List<CH> mColumnHeaders = new ArrayList<>();
    private List<RH> mRowHeaders = new ArrayList<>();
    private List<List<C>> mCells = new ArrayList<>();
    private TableView mTableView;

    public abstract AbstractViewHolder onCreateCellViewHolder(ViewGroup parent);

    public abstract void onBindCellViewHolder(AbstractViewHolder holder, C cell, int columnPosition,
                                              int rowPosition);

    public abstract AbstractViewHolder onCreateColumnHeaderViewHolder(ViewGroup parent);

    public abstract void onBindColumnHeaderViewHolder(AbstractViewHolder holder, CH columnHeader,
                                                      int columnPosition);

    public abstract AbstractViewHolder onCreateRowHeaderViewHolder(ViewGroup parent);

    public abstract void onBindRowHeaderViewHolder(AbstractViewHolder holder, RH rowHeader,
                                                   int rowPosition);

    public abstract View onCreateCornerView(ViewGroup parent);

    /**
     * Replaces all items and redraws the table this adapter is set on. A null list counts as empty.
     */
    public void setAllItems(List<CH> columnHeaders, List<RH> rowHeaders, List<List<C>> cells) {
        mColumnHeaders = columnHeaders == null ? new ArrayList<CH>() : columnHeaders;
        mRowHeaders = rowHeaders == null ? new ArrayList<RH>() : rowHeaders;
        mCells = cells == null ? new ArrayList<List<C>>() : cells;
        if (mTableView != null) {
            mTableView.showItems();
        }
    }

    /**
     * Called by TableView.setAdapter, so setAllItems knows which table to redraw.
     */
    public void setTableView(TableView tableView) {
        mTableView = tableView;
    }

    public List<CH> getColumnHeaderItems() {
        return mColumnHeaders;
    }

    public List<RH> getRowHeaderItems() {
        return mRowHeaders;
    }

    public List<List<C>> getCellItems() {
        return mCells;
    }
}
