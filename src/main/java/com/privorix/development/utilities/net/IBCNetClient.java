package com.privorix.development.utilities.net;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

/**
 * Line client of the bill host: a command goes out as one line and each reply comes back as one
 * line, "+OK &lt;number&gt;" or "-ERR &lt;reason&gt;".
 */
public class IBCNetClient {
    private String host;
    private int port;
    private Socket socket;
    private PrintWriter out;
    private BufferedReader in;

    public IBCNetClient(String host, int port) {
        this.host = host;
        this.port = port;
    }

    /**
     * Connects on first use.
     */
    public void send(String command) throws IOException {
        if (socket == null) {
            socket = new Socket(host, port);
            out = new PrintWriter(socket.getOutputStream(), true, StandardCharsets.US_ASCII);
            in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.US_ASCII));
        }
        out.println(command);
    }

    /**
     * One reply line, or null at the end of the stream.
     */
    public String receive() throws IOException {
        return in.readLine();
    }

    public void finish() throws IOException {
        if (socket != null) {
            socket.close();
            socket = null;
        }
    }
}
