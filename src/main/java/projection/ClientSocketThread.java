package projection;

import java.io.InputStream;
import java.net.Socket;

/**
 * Serves a projection client after its handshake: starts the projection of the requested encode
 * type and, when the client goes (not when a newer client replaced it), releases it all.
 */
public final class ClientSocketThread extends Thread {
    public final ProjectionServer server;
    public final Socket clientSocket;
    public boolean closed = false;

    public ClientSocketThread(ProjectionServer server, Socket clientSocket) {
        this.server = server;
        this.clientSocket = clientSocket;
    }

    public void closeSocket() {
        try {
            clientSocket.close();
        } catch (Exception e) {
            server.log.info("close client socket:", e);
        }
    }

    @Override
    public void run() {
        server.switchEncodeType(server.encodeType);
        try {
            InputStream in = clientSocket.getInputStream();
            byte[] buffer = new byte[1024];
            while (!closed && in.read(buffer) >= 0) {
                // the client sends nothing more that this server uses
            }
        } catch (Exception e) {
            server.log.info("projection client[" + clientSocket + "]:", e);
        }
        if (!closed) {
            server.log.info("projection client[" + clientSocket + "] gone.");
            ScreenEncoder.getInstance().releaseAll();
            ScreenProjector.getInstance().releaseAll();
            server.closeClientSocket();
        }
    }
}
