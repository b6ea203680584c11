package sg.talvetec.iot.busybox;

/**
 * Login response: the JWT to send in the Grpc-Metadata-Authorization header of later requests.
 */
public class LoginResponseBean {

    private String jwt;

    public String getJwt() {
        return jwt;
    }
}
