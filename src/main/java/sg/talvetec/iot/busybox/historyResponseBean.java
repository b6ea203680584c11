package sg.talvetec.iot.busybox;

import java.util.List;

/**
 * Response holder for a meter's history: the meter's timezone in hours and one item per series.
 */
public class historyResponseBean {

    private int timeZone;
    private List<ItemsBean> items;

    public int getTimeZone() {
        return timeZone;
    }

    public List<ItemsBean> getItems() {
        return items;
    }

    /**
     * One series. When use is true the values are cumulative, so the screen also shows the
     * difference between neighbouring points.
     */
    public static class ItemsBean {

        private String title;
        private boolean use;
        private List<DataBean> data;

        public String getTitle() {
            return title;
        }

        public boolean isUse() {
            return use;
        }

        public List<DataBean> getData() {
            return data;
        }

        /**
         * One point, oldest first in the list. time is meter local time starting with
         * "yyyy-MM-dd HH", "yyyy-MM-dd" or "yyyy-MM" for hour, day or month; value is a decimal
         * string; acquisition is when the reading was taken.
         */
        public static class DataBean {

            private String time;
            private String value;
            private String acquisition;

            public String getTime() {
                return time;
            }

            public String getValue() {
                return value;
            }

            public String getAcquisition() {
                return acquisition;
            }
        }
    }
}
