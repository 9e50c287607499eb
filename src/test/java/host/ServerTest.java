package host;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;

/** Tests against one server started as the README does, shared by the tests of a class. */
public abstract class ServerTest {
    protected static Process server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = Peer.startServer();
    }

    @AfterClass
    public static void stopServer() throws Exception {
        Peer.stop(server);
    }

    /** A closed PC link closes the APK link too: let the server do so before the next test links. */
    @After
    public void settle() throws Exception {
        Thread.sleep(500);
    }
}
