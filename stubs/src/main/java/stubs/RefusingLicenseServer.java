package stubs;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * Stand-in for the licence vendor's internet licence server, which cannot be had here. It always
 * refuses: it accepts each connection and closes it at once, so no licence is ever validated.
 * It listens on this machine only, on the port given by the setting lic.server.port (0, the
 * default, takes any free port; getSocket() tells which).
 */
public class RefusingLicenseServer implements AutoCloseable {

    private final ServerSocket server;

    public RefusingLicenseServer() throws IOException {
        server = new ServerSocket(Integer.getInteger("lic.server.port", 0), 50, InetAddress.getLoopbackAddress());
        Thread acceptor = new Thread(this::refuseAll, "RefusingLicenseServer");
        acceptor.setDaemon(true);
        acceptor.start();
    }

    /** The socket string that a licence names for this server: host:port. */
    public String getSocket() {
        return server.getInetAddress().getHostAddress() + ":" + server.getLocalPort();
    }

    private void refuseAll() {
        while (!server.isClosed()) {
            try (Socket client = server.accept()) {
                // closed unanswered
            } catch (IOException e) {
                // the server was closed
            }
        }
    }

    public void close() throws IOException {
        server.close();
    }
}
