// Stand-in for the TableView library (not served here): only the members this app calls. The base
// of the holders an adapter creates for each cell, column header and row header of a TableView.
package com.evrencoskun.tableview.adapter.recyclerview.holder;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public abstract class AbstractViewHolder extends RecyclerView.ViewHolder {

    public AbstractViewHolder(View itemView) {
        super(itemView);
    }
}
