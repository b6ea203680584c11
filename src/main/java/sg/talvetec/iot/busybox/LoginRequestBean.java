package sg.talvetec.iot.busybox;

/**
 * Login request body: server address, username and password. The same bean is also
 * Gson-serialized into the saved config, so the field names are part of that format.
 */
public class LoginRequestBean {

    private String server;
    private String username;
    private String password;

    public LoginRequestBean(String server, String username, String password) {
        this.server = server;
        this.username = username;
        this.password = password;
    }

    public String getServer() {
        return server;
    }

    public String getUsername() {
        return username;
    }

    public String getPassword() {
        return password;
    }
}
