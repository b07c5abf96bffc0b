/*
 * STAND-IN for the bill host that hands out airbill numbers. Each connection carries one line:
 * "rpc generate_bill vendor <name> timeout <n>" is answered "+OK <number>", the numbers counting
 * up; anything else "-ERR <reason>". Run it on its own with a port (java billhost.BillHost 4000),
 * or in-process with BillHost.start(port); port 0 takes a free one.
 */
package billhost;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.regex.Pattern;

public class BillHost implements Runnable {
    private static final Pattern GENERATE_BILL = Pattern.compile("rpc generate_bill vendor \\S+ timeout \\d+");
    private final ServerSocket server;
    private long nextNumber = 100000001L;

    private BillHost(int port) throws IOException {
        server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
    }

    /**
     * Serves on localhost in a background thread.
     */
    public static BillHost start(int port) throws IOException {
        BillHost host = new BillHost(port);
        Thread thread = new Thread(host, "bill host");
        thread.setDaemon(true);
        thread.start();
        return host;
    }

    public int getPort() {
        return server.getLocalPort();
    }

    @Override
    public void run() {
        while (!server.isClosed()) {
            try (Socket client = server.accept()) {
                BufferedReader in = new BufferedReader(new InputStreamReader(client.getInputStream(), StandardCharsets.US_ASCII));
                PrintWriter out = new PrintWriter(client.getOutputStream(), true, StandardCharsets.US_ASCII);
                out.println(answer(in.readLine()));
            } catch (IOException e) {
                System.err.println("Bill host: " + e);
            }
        }
    }

    private String answer(String command) {
        if (command == null || !GENERATE_BILL.matcher(command.trim()).matches())
            return "-ERR unknown command: " + command;
        return "+OK " + (nextNumber++);
    }

    public static void main(String[] args) throws IOException {
        BillHost host = new BillHost(Integer.parseInt(args[0]));
        System.out.println("Bill host listening on localhost:" + host.getPort());
        host.run();
    }
}
