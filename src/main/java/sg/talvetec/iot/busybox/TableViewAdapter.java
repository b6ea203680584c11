package sg.talvetec.iot.busybox;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.evrencoskun.tableview.adapter.AbstractTableAdapter;
import com.evrencoskun.tableview.adapter.recyclerview.holder.AbstractViewHolder;

import sg.talvetec.iot.busybox.tableview.CellViewHolder;
import sg.talvetec.iot.busybox.tableview.Model;
import sg.talvetec.iot.busybox.tableview.RowHeaderViewHolder;

/**
 * Adapter of a history table. Cells and column headers use the cell holder, each showing its data
 * as text; row headers show their number; the corner stays empty.
 */
public class TableViewAdapter
        extends AbstractTableAdapter<Model.ColumnHeader, Model.RowHeader, Model.Cell> {

    private final Context mContext;

    /**
     * The model's demo data is not shown: HistoryActivity gives the items through setAllItems.
     */
    public TableViewAdapter(Context context, TableViewModel tableViewModel) {
        this.mContext = context;
    }

    // Inflating into the parent gives the root its layout params, which CellViewHolder.setCell
    // changes.
    private View inflate(int layout, ViewGroup parent) {
        return LayoutInflater.from(mContext).inflate(layout, parent, false);
    }

    @Override
    public AbstractViewHolder onCreateCellViewHolder(ViewGroup parent) {
        return new CellViewHolder(inflate(R.layout.table_view_cell_layout, parent));
    }

    @Override
    public void onBindCellViewHolder(AbstractViewHolder holder, Model.Cell cell, int columnPosition,
                                     int rowPosition) {
        ((CellViewHolder) holder).setCell(cell);
    }

    @Override
    public AbstractViewHolder onCreateColumnHeaderViewHolder(ViewGroup parent) {
        return new CellViewHolder(inflate(R.layout.table_view_column_header_layout, parent));
    }

    @Override
    public void onBindColumnHeaderViewHolder(AbstractViewHolder holder,
                                             Model.ColumnHeader columnHeader, int columnPosition) {
        ((CellViewHolder) holder).setCell(columnHeader);
    }

    @Override
    public AbstractViewHolder onCreateRowHeaderViewHolder(ViewGroup parent) {
        return new RowHeaderViewHolder(inflate(R.layout.table_view_row_header_layout, parent));
    }

    @Override
    public void onBindRowHeaderViewHolder(AbstractViewHolder holder, Model.RowHeader rowHeader,
                                          int rowPosition) {
        ((RowHeaderViewHolder) holder).row_header_textview
                .setText(String.valueOf(rowHeader.getData()));
    }

    @Override
    public View onCreateCornerView(ViewGroup parent) {
        return new View(mContext);
    }
}
