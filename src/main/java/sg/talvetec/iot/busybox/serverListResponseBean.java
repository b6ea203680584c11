package sg.talvetec.iot.busybox;

import java.util.List;

/**
 * Response holder for the server list. The same ServersBean is saved in the config, so all four
 * fields are kept even though mqttTls is not read.
 */
public class serverListResponseBean {

    private List<ServersBean> servers;

    public List<ServersBean> getServers() {
        return servers;
    }

    /**
     * One server: host (and optional port), whether the API uses https, and its MQTT port.
     */
    public static class ServersBean {

        private String address;
        private boolean https;
        private int mqttPort;
        private boolean mqttTls;

        public String getAddress() {
            return address;
        }

        public boolean isHttps() {
            return https;
        }

        public int getMqttPort() {
            return mqttPort;
        }
    }
}
