package androidx.appcompat.app;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import app.audio.AudioServer;
import app.control.ApkCommThread;
import app.control.ForwardControlServer;
import app.control.MaServerThread;
import projection.ConnectionWorkerThread;
import projection.ProjectionServer;
import projection.ScreenEncoder;

/**
 * The program's handler; what a message does depends on the owner (kind). Kinds 5, 6 and 7 and
 * the audio server drop an accepted connection that has not identified itself in time, kind 4
 * drops a projection client that has not finished its handshake, kind 2 drives ScreenEncoder.
 */
public final class ServerHandler extends Handler {
    public final Object owner;
    public final int kind;

    public ServerHandler(Object owner, Looper looper, int kind) {
        super(looper);
        this.owner = owner;
        this.kind = kind;
    }

    public ServerHandler(AudioServer server) {
        this(server, Looper.getMainLooper(), 0);
    }

    @Override
    public void handleMessage(Message msg) {
        switch (kind) {
            case 0:
                AudioServer audio = (AudioServer) owner;
                if (msg.what == 4 && !audio.hasConnection) {
                    audio.log.error("no product id in time: close " + audio.acceptedSocket);
                    audio.closeAcceptedSocket();
                }
                break;
            case 2:
                ScreenEncoder encoder = (ScreenEncoder) owner;
                switch (msg.what) {
                    case 1:
                    case 100:
                        encoder.initialAndRun();
                        break;
                    case 6:
                        encoder.sendSuspendData("resume", 0, true);
                        break;
                    case 7:
                        encoder.encoderThread = new ConnectionWorkerThread(encoder);
                        encoder.encoderThread.start();
                        break;
                    case 8:
                        encoder.releaseAll();
                        break;
                }
                break;
            case 4:
                ProjectionServer projection = (ProjectionServer) owner;
                if (msg.what == 3 && !projection.handshakeDone) {
                    ProjectionServer.closeClientTmp(projection);
                }
                break;
            case 5:
                ApkCommThread apk = (ApkCommThread) owner;
                if (msg.what == 1 && !apk.verified) {
                    apk.log.error("connection not verified in time: close " + apk.acceptedSocket);
                    apk.closeAcceptedSocket();
                }
                break;
            case 6:
                MaServerThread ma = (MaServerThread) owner;
                if (msg.what == 1 && !ma.verified) {
                    ma.log.error("connection not verified in time: close " + ma.acceptedSocket);
                    ma.closeAcceptedSocket();
                }
                break;
            case 7:
                ForwardControlServer forward = (ForwardControlServer) owner;
                if (msg.what == 1 && !forward.connected) {
                    forward.log.error("connection not verified in time: close " + forward.clientChannel);
                    forward.closeClientSocket();
                }
                break;
        }
    }
}
