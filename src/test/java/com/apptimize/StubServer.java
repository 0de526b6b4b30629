/*
 * Gives tests a results server that runs as a separate Java process from stubs/ServerStub.java, or
 * the one the build already started and named through the stub.url and stub.dir system properties.
 * Received batches are read back from files in a "posted" folder under the server's directory,
 * sorted by name. Only a process this class launched is ever stopped, so stop on the build's
 * server does nothing.
 */
package com.apptimize;

import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.json.JSONArray;

/**
 * The stand-in results server (stubs/ServerStub.java) for the tests: the one that the build
 * started (properties stub.url and stub.dir), or one in a process of the test's own.
 */
final class StubServer {
    final int port;
    final File dir;
    /**
     * Null when the build started the server or after stop; stop checks this.
     */
    private Process process;

    private StubServer(int port, File dir) {
        this.port = port;
        this.dir = dir;
    }

    /** The build's stand-in when it started one, else a new one. */
    static StubServer shared() throws Exception {
        String url = System.getProperty("stub.url");
        if (url != null && !url.isEmpty()) {
            // The port comes from the URL; the build's server is reused and no process is started.
            return new StubServer(java.net.URI.create(url).getPort(), new File(System.getProperty("stub.dir")));
        }
        return startNew();
    }

    static StubServer startNew() throws Exception {
        int port;
        // Binding port 0 lets the system choose a free port, which is read and released so the
        // child process can bind it.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        StubServer stub = new StubServer(port, Files.createTempDirectory("stub").toFile());
        stub.start();
        return stub;
    }

    String url() {
        return "http://127.0.0.1:" + port + "/events";
    }

    void start() throws Exception {
        // Runs the stub source file directly with the current JVM's java launcher, passing the
        // port and directory; the output is discarded.
        process = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
                "stubs/ServerStub.java", String.valueOf(port), dir.getPath())
                .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        // Tries to connect up to 300 times at 100 ms, about 30 seconds; the first connection that
        // succeeds means the server is listening.
        for (int i = 0; i < 300; i++) {
            try (Socket socket = new Socket("127.0.0.1", port)) {
                return;
            } catch (java.io.IOException notYet) {
                Thread.sleep(100);
            }
        }
        throw new IllegalStateException("the stand-in did not start");
    }

    /** Stops the stand-in if this test started it. */
    void stop() throws Exception {
        if (process != null) {
            // Waiting for the process to exit after destroy means it has ended by the time stop
            // returns.
            process.destroy();
            process.waitFor();
            process = null;
        }
    }

    /** The batches that the stand-in kept, in the order they came. */
    List<JSONArray> posted() throws Exception {
        // listFiles returns null while the folder doesn't exist yet, and that gives an empty list.
        File[] files = new File(dir, "posted").listFiles();
        List<JSONArray> batches = new ArrayList<>();
        if (files != null) {
            // Sorting by path puts the batches in arrival order only if the server names its files
            // so that they sort that way.
            Arrays.sort(files);
            for (File file : files) {
                batches.add(new JSONArray(new String(Files.readAllBytes(file.toPath()), "UTF-8")));
            }
        }
        return batches;
    }
}
