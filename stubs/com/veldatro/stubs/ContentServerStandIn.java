/*
 * STAND-IN for the game's content server, which is not rebuilt: a plain file server (the JDK's
 * com.sun.net.httpserver) serving the files of one folder on 127.0.0.1, on a free port. It
 * answers a Range request with 206 and that part of the file, and 404 for a file it doesn't have.
 * Tests may make it slow (throttleMs) or drop each response after dropAfterBytes bytes.
 */
package com.veldatro.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;

public class ContentServerStandIn implements HttpHandler {

    /** Pause after each 4 KB sent, as a slow network; 0 for none. */
    public volatile int throttleMs = 0;
    /** Closes each response's connection after this many bytes of it; -1 for never. */
    public volatile long dropAfterBytes = -1;
    /** Bytes of file content sent so far. */
    public final AtomicLong bytesSent = new AtomicLong();

    private final File folder;
    private final HttpServer server;

    public ContentServerStandIn(File folder) throws IOException {
        this.folder = folder;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    public String urlOf(String fileName) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + fileName;
    }

    public void stop() {
        server.stop(0);
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        File file = new File(folder, exchange.getRequestURI().getPath().substring(1));
        if (!file.isFile()) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        long length = file.length();
        long from = 0;
        long to = length - 1;
        int status = 200;
        String range = exchange.getRequestHeaders().getFirst("Range");
        if (range != null && range.startsWith("bytes=")) {
            String[] bounds = range.substring("bytes=".length()).split("-", 2);
            from = Long.parseLong(bounds[0]);
            if (!bounds[1].isEmpty()) {
                to = Math.min(Long.parseLong(bounds[1]), length - 1);
            }
            if (from > to) {
                exchange.sendResponseHeaders(416, -1);
                exchange.close();
                return;
            }
            status = 206;
            exchange.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + length);
        }
        exchange.sendResponseHeaders(status, to - from + 1);
        try (RandomAccessFile in = new RandomAccessFile(file, "r"); OutputStream out = exchange.getResponseBody()) {
            in.seek(from);
            byte[] buffer = new byte[4096];
            long left = to - from + 1;
            long sent = 0;
            while (left > 0) {
                int read = in.read(buffer, 0, (int) Math.min(buffer.length, left));
                long drop = dropAfterBytes;
                if (drop >= 0 && sent + read >= drop) {
                    out.write(buffer, 0, (int) (drop - sent));
                    out.flush();
                    bytesSent.addAndGet(drop - sent);
                    // Closing short of the announced length makes the server drop the connection.
                    throw new IOException("connection dropped by the stand-in");
                }
                out.write(buffer, 0, read);
                out.flush();
                sent += read;
                left -= read;
                bytesSent.addAndGet(read);
                if (throttleMs > 0) {
                    Thread.sleep(throttleMs);
                }
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
