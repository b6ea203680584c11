package sg.talvetec.iot.busybox;

import java.util.List;

/**
 * Response holder for the application list of an organization.
 */
public class ApplicationsResponseBean {

    private List<ResultBean> result;

    public List<ResultBean> getResult() {
        return result;
    }

    /**
     * One application: its id (kept as text), name and application type.
     */
    public static class ResultBean {

        private String id;
        private String name;
        private int appType;

        public String getId() {
            return id;
        }

        public String getName() {
            return name;
        }

        public int getAppType() {
            return appType;
        }
    }
}
