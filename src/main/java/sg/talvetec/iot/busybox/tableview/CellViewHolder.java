/*
 * Holds the views of one table cell; the text and container views are looked up once here and
 * reused by setCell on each rebind.
 */
package sg.talvetec.iot.busybox.tableview;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evrencoskun.tableview.adapter.recyclerview.holder.AbstractViewHolder;

import sg.talvetec.iot.busybox.R;

public class CellViewHolder extends AbstractViewHolder{

    private Model.Cell cell;
    public final TextView cell_textview;
    public final LinearLayout cell_container;

    public CellViewHolder(View itemView){
        super(itemView);
        this.cell_textview = itemView.findViewById(R.id.cell_data);
        this.cell_container= itemView.findViewById(R.id.cell_container);
    }

    public void setCell(Model.Cell cell){

        this.cell=cell;
        this.cell_textview.setText(String.valueOf(cell.getData()));
        // Editing layout params in place triggers no relayout, so requestLayout follows;
        // wrap-content sizes the cell to its new text.
        this.cell_container.getLayoutParams().width = LinearLayout.LayoutParams.WRAP_CONTENT;
        this.cell_textview.requestLayout();

    }
}
