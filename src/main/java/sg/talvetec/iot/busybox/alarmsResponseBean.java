package sg.talvetec.iot.busybox;

import java.util.List;

/**
 * Response holder for push messages (alarms). totalCount is the server's highest alarm id.
 */
public class alarmsResponseBean {

    private int totalCount;
    private List<ResultBean> result;

    public int getTotalCount() {
        return totalCount;
    }

    public List<ResultBean> getResult() {
        return result;
    }

    /**
     * One alarm. The time is kept as the server's string, which is also what the local database
     * stores; getTime converts it to epoch milliseconds when read.
     */
    public static class ResultBean {

        private int id;
        private int devType;
        private String msgType;
        private String time;
        private String sn;
        private String detail;

        /**
         * Copies every field of other into this bean.
         */
        public void copy(ResultBean other) {
            this.id = other.id;
            this.devType = other.devType;
            this.msgType = other.msgType;
            this.time = other.time;
            this.sn = other.sn;
            this.detail = other.detail;
        }

        public int getId() {
            return id;
        }

        public void setId(int id) {
            this.id = id;
        }

        public int getDevType() {
            return devType;
        }

        public void setDevType(int devType) {
            this.devType = devType;
        }

        public String getMsgType() {
            return msgType;
        }

        public void setMsgType(String msgType) {
            this.msgType = msgType;
        }

        /**
         * Epoch milliseconds, or 0 when the string is absent or unparseable.
         */
        public long getTime() {
            return devicesResponseBean.parseTime(time);
        }

        public String getTimeStr() {
            return time;
        }

        public void setTime(String time) {
            this.time = time;
        }

        public String getSn() {
            return sn;
        }

        public void setSn(String sn) {
            this.sn = sn;
        }

        public String getDetail() {
            return detail;
        }

        public void setDetail(String detail) {
            this.detail = detail;
        }
    }
}
