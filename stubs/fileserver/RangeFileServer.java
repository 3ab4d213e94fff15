package fileserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetSocketAddress;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the download servers of the expansion files: serves the files of one folder on
 * 127.0.0.1, by name ("/main.1.com.my.evolution.obb"). A request with "Range: bytes=N-" gets
 * 206 with Content-Range and the bytes from N on (416 when N is past the end); any other gets 200
 * with the whole file; a missing file gets 404. Each answer has its Content-Length.
 * By hand: java stubs/fileserver/RangeFileServer.java FOLDER PORT
 */
public class RangeFileServer {
    private static final Pattern RANGE = Pattern.compile("bytes=(\\d+)-");
    private final HttpServer server;

    /** Port 0 picks a free port; see {@link #port()}. */
    public RangeFileServer(final File folder, int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            try {
                serve(folder, exchange);
            } finally {
                exchange.close();
            }
        });
        // A thread per exchange, as a real server serves clients at once.
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r);
            t.setDaemon(true);
            return t;
        }));
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private static void serve(File folder, HttpExchange exchange) throws IOException {
        File file = new File(folder, exchange.getRequestURI().getPath().substring(1));
        if (!file.isFile() || !file.getParentFile().getCanonicalFile().equals(folder.getCanonicalFile())) {
            exchange.sendResponseHeaders(404, -1);
            return;
        }
        long length = file.length();
        long from = 0;
        String range = exchange.getRequestHeaders().getFirst("Range");
        Matcher m = RANGE.matcher(range == null ? "" : range.trim());
        boolean partial = m.matches();
        if (partial) {
            from = Long.parseLong(m.group(1));
            if (from >= length) {
                exchange.getResponseHeaders().set("Content-Range", "bytes */" + length);
                exchange.sendResponseHeaders(416, -1);
                return;
            }
            exchange.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + (length - 1) + "/" + length);
        }
        // HttpServer reads 0 as "chunked" and -1 as "no body".
        exchange.sendResponseHeaders(partial ? 206 : 200, length == from ? -1 : length - from);
        try (RandomAccessFile in = new RandomAccessFile(file, "r"); OutputStream out = exchange.getResponseBody()) {
            in.seek(from);
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) != -1) {
                out.write(buf, 0, n);
            }
        }
    }

    public static void main(String[] args) throws IOException {
        File folder = new File(args[0]);
        RangeFileServer s = new RangeFileServer(folder, Integer.parseInt(args[1]));
        System.out.println("Serving " + folder.getAbsolutePath() + " on http://127.0.0.1:" + s.port());
    }
}
