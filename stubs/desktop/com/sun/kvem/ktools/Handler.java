package com.sun.kvem.ktools;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Stand-in for the emulator toolkit's OTA request handler: answers one HTTP GET a connection with
 * the file under the server's -dir (descriptors as text/vnd.sun.j2me.app-descriptor, jars as
 * application/java-archive), then waits in the server's idle pool for the next connection.
 */
public class Handler implements Runnable {
    private Socket socket;

    public synchronized void setSocket(Socket socket) {
        this.socket = socket;
        notifyAll();
    }

    private synchronized Socket next() throws InterruptedException {
        while (socket == null) {
            wait();
        }
        Socket s = socket;
        socket = null;
        return s;
    }

    @Override
    public void run() {
        try {
            while (true) {
                try (Socket s = next()) {
                    serve(s);
                } catch (IOException e) {
                    System.err.println("OTA request failed: " + e.getMessage());
                }
                OTAServer.addIdleHandler(this);
            }
        } catch (InterruptedException e) {
            // the handler ends
        }
    }

    private void serve(Socket s) throws IOException {
        BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.ISO_8859_1));
        String[] request = String.valueOf(in.readLine()).split(" ");
        for (String line = in.readLine(); line != null && !line.isEmpty(); line = in.readLine()) {
            // headers are not used
        }
        OutputStream out = s.getOutputStream();
        File root = OTAServer.getRootDir();
        File file = request.length > 1 && root != null
                ? new File(root, request[1].replaceFirst("^/+", "").replace("..", "")) : null;
        if (!request[0].equals("GET") || file == null || !file.isFile()) {
            out.write("HTTP/1.0 404 Not Found\r\nContent-Length: 0\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
        } else {
            byte[] body = Files.readAllBytes(file.toPath());
            String type = file.getName().endsWith(".jad") ? "text/vnd.sun.j2me.app-descriptor"
                    : file.getName().endsWith(".jar") ? "application/java-archive" : "application/octet-stream";
            out.write(("HTTP/1.0 200 OK\r\nContent-Type: " + type + "\r\nContent-Length: " + body.length
                    + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
            out.write(body);
        }
        out.flush();
    }
}
