// Stand-in for the SDK's servers, which can't be had here: the results server that takes the
// event batches the SDK posts, and the server of the documents that the SDK fetches.
// It listens on 127.0.0.1 and keeps each POSTed body (ungzipped when the client gzips it) as a
// numbered file under DIR/posted/, answering 200 with the Date header that the uploader reads.
// A GET of a path serves DIR/docs/<path> if that file exists, else 404.
// Usage: java stubs/ServerStub.java PORT DIR
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.GZIPInputStream;

public class ServerStub {
    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(args[0]);
        Path dir = Paths.get(args[1]).toAbsolutePath();
        Path posted = Files.createDirectories(dir.resolve("posted"));
        Path docs = dir.resolve("docs").normalize();
        AtomicInteger count = new AtomicInteger(posted.toFile().list().length);

        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            try {
                if ("POST".equals(exchange.getRequestMethod())) {
                    byte[] body = exchange.getRequestBody().readAllBytes();
                    if ("gzip".equalsIgnoreCase(exchange.getRequestHeaders().getFirst("Content-Encoding"))) {
                        try (InputStream in = new GZIPInputStream(new ByteArrayInputStream(body))) {
                            body = in.readAllBytes();
                        }
                    }
                    Files.write(posted.resolve(String.format("%05d.json", count.incrementAndGet())), body);
                    respond(exchange, HttpURLConnection.HTTP_OK, new byte[0]);
                } else {
                    Path file = docs.resolve(exchange.getRequestURI().getPath().substring(1)).normalize();
                    if ("GET".equals(exchange.getRequestMethod()) && file.startsWith(docs) && Files.isRegularFile(file)) {
                        respond(exchange, HttpURLConnection.HTTP_OK, Files.readAllBytes(file));
                    } else {
                        respond(exchange, HttpURLConnection.HTTP_NOT_FOUND, new byte[0]);
                    }
                }
            } finally {
                exchange.close();
            }
        });
        server.start();
        System.out.println("ServerStub on http://127.0.0.1:" + port + "/ keeping " + dir);
    }

    private static void respond(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
    }
}
