// Part of the stand-in back end (stubs/backend): the socket.io server that ApplicationService
// connects to. It records every SEND_LOCATION and DRIVER_SHIFT_UPDATE event it receives.
package com.caltelin.stubs.backend;

import com.corundumstudio.socketio.AckRequest;
import com.corundumstudio.socketio.Configuration;
import com.corundumstudio.socketio.SocketIOClient;
import com.corundumstudio.socketio.SocketIONamespace;
import com.corundumstudio.socketio.SocketIOServer;
import com.corundumstudio.socketio.listener.DataListener;
import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.List;

public class SocketServer {
    private static final String[] EVENTS = {"SEND_LOCATION", "DRIVER_SHIFT_UPDATE"};

    private final List<JsonObject> events;
    private final SocketIOServer server;
    private final Gson gson = new Gson();

    public SocketServer(int port, List<JsonObject> events) {
        this.events = events;
        Configuration config = new Configuration();
        config.setHostname("127.0.0.1");
        config.setPort(port);
        // The app's closed connections linger in TIME_WAIT; without this the next start cannot bind.
        config.getSocketConfig().setReuseAddress(true);
        server = new SocketIOServer(config);
        // The app emits on the root namespace; the "/v1.1" socket is built but never connected.
        listen(server.getNamespace(""));
        listen(server.addNamespace("/v1.1"));
    }

    private void listen(SocketIONamespace namespace) {
        for (String name : EVENTS) {
            namespace.addEventListener(name, Object.class, new DataListener<Object>() {
                @Override
                public void onData(SocketIOClient client, Object data, AckRequest ack) {
                    JsonObject event = new JsonObject();
                    event.addProperty("event", name);
                    event.add("data", gson.toJsonTree(data));
                    event.addProperty("token", client.getHandshakeData().getSingleUrlParam("authorization"));
                    synchronized (events) {
                        events.add(event);
                    }
                }
            });
        }
    }

    public void start() {
        server.start();
    }

    /**
     * netty closes the port at once but lingers 2 s per thread group before stop() returns; that
     * wait runs on its own thread, and this returns as soon as the port can be bound again.
     */
    public void stop() {
        new Thread(server::stop).start();
        for (int i = 0; i < 500; i++) {
            try (ServerSocket probe = new ServerSocket()) {
                probe.setReuseAddress(true);
                probe.bind(new InetSocketAddress("127.0.0.1", server.getConfiguration().getPort()));
                return;
            } catch (IOException e) {
                try {
                    Thread.sleep(10);
                } catch (InterruptedException interrupted) {
                    return;
                }
            }
        }
    }
}
