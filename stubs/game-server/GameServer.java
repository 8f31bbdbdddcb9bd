// Stand-in for the other game server that answers ServerBridge's line protocol, on 127.0.0.1 over TCP
// (one line in, one line out) and UDP (one datagram each way). It runs no game: its status comes from
// its command line, and a command is only printed.
// Run: java stubs/game-server/GameServer.java <port> <token> <version> <online> <max> <tps>

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

public class GameServer {

    private static String token;
    private static String status;

    public static void main(String[] args) throws Exception {
        int port = Integer.parseInt(args[0]);
        token = args[1];
        status = "STATUS|version:" + args[2] + "|players:" + args[3] + "/" + args[4] + "|tps:" + args[5];
        InetAddress loopback = InetAddress.getByName("127.0.0.1");
        DatagramSocket udp = new DatagramSocket(port, loopback);
        ServerSocket tcp = new ServerSocket(port, 50, loopback);
        System.out.println("Game server stand-in listening on 127.0.0.1:" + port + " (TCP and UDP)");

        new Thread(() -> {
            byte[] buffer = new byte[8192];
            while (true) {
                try {
                    DatagramPacket request = new DatagramPacket(buffer, buffer.length);
                    udp.receive(request);
                    byte[] reply = answer(new String(buffer, 0, request.getLength(), StandardCharsets.UTF_8).trim())
                            .getBytes(StandardCharsets.UTF_8);
                    udp.send(new DatagramPacket(reply, reply.length, request.getSocketAddress()));
                } catch (Exception e) {
                    System.out.println("UDP: " + e.getMessage());
                }
            }
        }).start();

        while (true) {
            try (Socket client = tcp.accept()) {
                String line = new BufferedReader(new InputStreamReader(client.getInputStream(), StandardCharsets.UTF_8)).readLine();
                if (line != null) {
                    new PrintWriter(client.getOutputStream(), true).println(answer(line));
                }
            } catch (Exception e) {
                System.out.println("TCP: " + e.getMessage());
            }
        }
    }

    private static String answer(String request) {
        String[] parts = request.split("\\|", 4);
        if (parts.length < 3 || !parts[0].equals("SERVERBRIDGE")) {
            return "ERROR|Unknown request";
        }
        if (!parts[1].equals(token)) {
            return "ERROR|Invalid token";
        }
        if (parts.length == 3 && parts[2].equals("STATUS")) {
            return status;
        }
        if (parts.length == 4 && parts[2].equals("CMD")) {
            System.out.println("Running command: " + parts[3]);
            return "SUCCESS|Ran command: " + parts[3];
        }
        return "ERROR|Unknown request";
    }
}
