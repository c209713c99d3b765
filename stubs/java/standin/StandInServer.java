// Stand-in for the payment server, which cannot be had. It answers the stand-in client library
// (com.ibm.etill.framework.clientapi.PaymentServerClient) over TCP, one command per connection,
// from data held in memory and loaded from a seed file.
package standin;

import java.io.BufferedInputStream;
import java.io.EOFException;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.io.OutputStream;
import java.io.StreamCorruptedException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The server: a listening socket and a thread per connection.
 * Usage: java -cp target/classes standin.StandInServer [port [seedFile]]
 * Port: first argument, else system property standin.port, else 8611 (0 = any free port).
 * Seed: second argument, else system property standin.seed, else stubs/seed.txt.
 * -Dstandin.verbose=true logs every command.
 * A connection that closes without sending anything (the UI's start-up check) is just closed.
 */
public final class StandInServer {
    static final boolean VERBOSE = Boolean.getBoolean("standin.verbose");
    /** Requests hold only a few java.lang / java.util types. */
    private static final ObjectInputFilter FILTER =
            ObjectInputFilter.Config.createFilter("java.lang.*;java.util.*;maxdepth=10;maxarray=100000;!*");

    private final Store store;
    private final int wantedPort;
    private ServerSocket listener;
    private ExecutorService workers;
    private Thread acceptor;

    public StandInServer(int port, String seedPath) throws IOException {
        this.wantedPort = port;
        try (InputStream in = new FileInputStream(seedPath)) {
            this.store = Seed.load(in);
        }
    }

    public StandInServer(int port, InputStream seed) throws IOException {
        this.wantedPort = port;
        this.store = Seed.load(seed);
    }

    public synchronized void start() throws IOException {
        if (listener != null) return;
        listener = new ServerSocket();
        listener.setReuseAddress(true);
        listener.bind(new InetSocketAddress(wantedPort), 100);
        workers = Executors.newCachedThreadPool(r -> daemon(r, "standin-worker"));
        ServerSocket ss = listener;
        ExecutorService pool = workers;
        acceptor = daemon(() -> {
            while (!ss.isClosed()) {
                try {
                    Socket s = ss.accept();
                    pool.execute(() -> serve(s));
                } catch (IOException | java.util.concurrent.RejectedExecutionException e) {
                    if (!ss.isClosed()) System.err.println("stand-in: accept failed: " + e);
                }
            }
        }, "standin-acceptor");
        acceptor.start();
    }

    public synchronized void stop() {
        if (listener == null) return;
        try {
            listener.close();
        } catch (IOException ignored) {
            // closing anyway
        }
        workers.shutdownNow();
        listener = null;
    }

    /** The port listened on (the chosen one when constructed with port 0), or -1 when stopped. */
    public synchronized int getPort() {
        return listener == null ? -1 : listener.getLocalPort();
    }

    private static Thread daemon(Runnable r, String name) {
        Thread t = new Thread(r, name);
        t.setDaemon(true);
        return t;
    }

    private void serve(Socket socket) {
        try (Socket s = socket) {
            s.setSoTimeout(60_000);
            ObjectInputStream in;
            try {
                in = new ObjectInputStream(new BufferedInputStream(s.getInputStream()));
            } catch (EOFException | SocketException e) {
                return;   // connected and closed without a word: the UI's start-up check
            }
            in.setObjectInputFilter(FILTER);
            byte[] answer = store.handle(in.readObject());
            OutputStream out = s.getOutputStream();
            out.write(answer);
            out.flush();
        } catch (EOFException | SocketException e) {
            // the client went away
        } catch (StreamCorruptedException | ClassNotFoundException | java.io.InvalidClassException e) {
            System.err.println("stand-in: ignored a request that does not follow the protocol: " + e);
        } catch (IOException e) {
            System.err.println("stand-in: connection failed: " + e);
        }
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : Integer.getInteger("standin.port", 8611);
        String seed = args.length > 1 ? args[1] : System.getProperty("standin.seed", "stubs/seed.txt");
        StandInServer server = new StandInServer(port, seed);
        server.start();
        System.out.println("Stand-in payment server listening on port " + server.getPort() + ", seed " + seed);
        server.acceptor.join();
    }
}
