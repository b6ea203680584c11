package sg.talvetec.iot.busybox;

import java.util.List;

/**
 * Response holder for the gateway list. Times are kept as the server's strings and read back as
 * epoch milliseconds through devicesResponseBean.parseTime.
 */
public class gatewaysResponseBean {

    private int totalCount;
    private List<ResultBean> result;

    public int getTotalCount() {
        return totalCount;
    }

    public List<ResultBean> getResult() {
        return result;
    }

    /**
     * One gateway entry.
     */
    public static class ResultBean {

        private String mac;
        private String name;
        private String description;
        private int organizationID;
        private String createdAt;
        private String updatedAt;

        public String getMac() {
            return mac;
        }

        public String getName() {
            return name;
        }

        public String getDescription() {
            return description;
        }

        public int getOrganizationID() {
            return organizationID;
        }

        /**
         * Epoch milliseconds, or 0 when the string is absent or unparseable.
         */
        public long getCreatedAt() {
            return devicesResponseBean.parseTime(createdAt);
        }

        /**
         * Epoch milliseconds, or 0 when the string is absent or unparseable.
         */
        public long getUpdatedAt() {
            return devicesResponseBean.parseTime(updatedAt);
        }
    }
}
