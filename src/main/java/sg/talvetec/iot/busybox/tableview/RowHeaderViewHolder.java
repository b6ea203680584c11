/*
 * Holds one row header's text view, looked up once at construction so binding code can set text
 * through the public field without searching again.
 */
package sg.talvetec.iot.busybox.tableview;

import android.view.View;
import android.widget.TextView;

import com.evrencoskun.tableview.adapter.recyclerview.holder.AbstractViewHolder;

import sg.talvetec.iot.busybox.R;

public class RowHeaderViewHolder extends AbstractViewHolder{

    public final TextView row_header_textview;

    public RowHeaderViewHolder(View row_header_view){
        super(row_header_view);
        this.row_header_textview = row_header_view.findViewById(R.id.row_header_textview);
    }
}
