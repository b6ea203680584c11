/*
 * Stand-in for the app's MQTT broker: the served Moquette broker run in-process on 127.0.0.1,
 * accepting only the account that the REST stand-in hands out with the device list.
 */
package stubs.server;

import io.moquette.broker.Server;
import io.moquette.broker.config.MemoryConfig;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.Properties;

public class MqttBroker {
    private final Server server = new Server();

    public void start(int port, String username, String password) throws IOException {
        Properties props = new Properties();
        props.setProperty("host", RestServer.HOST);
        props.setProperty("port", String.valueOf(port));
        props.setProperty("websocket_port", "disabled");
        props.setProperty("allow_anonymous", "false");
        props.setProperty("persistence_enabled", "false");
        props.setProperty("telemetry_enabled", "false");
        props.setProperty("data_path", Files.createTempDirectory("moquette").toString());
        // Clients connect only with the one username and UTF-8 password passed to start; since
        // allow_anonymous is false, every other client is refused.
        server.startServer(new MemoryConfig(props), Collections.emptyList(), null,
                (clientId, user, pass) -> username.equals(user) && pass != null
                        && password.equals(new String(pass, StandardCharsets.UTF_8)),
                null);
    }

    public int connectedClients() {
        return server.listConnectedClients().size();
    }

    public void stop() {
        server.stopServer();
    }
}
