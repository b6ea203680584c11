// Stand-in for the TableView library (not served here): only the members this app calls. The
// click callbacks a TableView sends for its cells, column headers and row headers.
package com.evrencoskun.tableview.listener;

import androidx.recyclerview.widget.RecyclerView;

public interface ITableViewListener {

    void onCellClicked(RecyclerView.ViewHolder viewHolder, int columnPosition, int rowPosition);

    void onCellLongPressed(RecyclerView.ViewHolder viewHolder, int columnPosition, int rowPosition);

    void onColumnHeaderClicked(RecyclerView.ViewHolder viewHolder, int columnPosition);

    void onColumnHeaderLongPressed(RecyclerView.ViewHolder viewHolder, int columnPosition);

    void onRowHeaderClicked(RecyclerView.ViewHolder viewHolder, int rowPosition);

    void onRowHeaderLongPressed(RecyclerView.ViewHolder viewHolder, int rowPosition);
}
