package sg.talvetec.iot.busybox.tableview;

/**
 * The items of a history table: column headers, row headers and cells, each an id with the data
 * it shows. Headers are cells whose data is their title.
 */
public class Model {

    public static class Cell {

        private final String mId;
        private final Object mData;

        public Cell(String id, Object data) {
            this.mId = id;
            this.mData = data;
        }

        public String getId() {
            return mId;
        }

        public Object getData() {
            return mData;
        }
    }

    public static class ColumnHeader extends Cell {

        public ColumnHeader(String id, String data) {
            super(id, data);
        }
    }

    public static class RowHeader extends Cell {

        public RowHeader(String id, String data) {
            super(id, data);
        }
    }
}
