// Stand-in for the Wi-Fi RGB LED controller, a device these machines lack. On a loopback address
// it answers discovery datagrams on UDP 48899 with "ip,mac,model" and takes commands on TCP 5577:
// it checks each command's checksum, keeps its power and colour, answers the status query and
// prints each command in hex. Run alone: java -cp target/classes controller.ControllerStandIn
package controller;

import java.io.Closeable;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

public class ControllerStandIn implements Closeable {

    private final String address;
    private final String mac;
    private final String model;
    private final DatagramSocket udp;
    private final ServerSocket tcp = new ServerSocket();
    private final List<byte[]> commands = new ArrayList<>();
    public volatile boolean on = true;
    public volatile int red;
    public volatile int green;
    public volatile int blue;

    public ControllerStandIn(String address, String mac, String model) throws IOException {
        this.address = address;
        this.mac = mac;
        this.model = model;
        InetAddress ip = InetAddress.getByName(address);
        udp = new DatagramSocket(new InetSocketAddress(ip, 48899));
        tcp.setReuseAddress(true);
        tcp.bind(new InetSocketAddress(ip, 5577));
        start(this::answerDiscovery);
        start(this::takeCommands);
    }

    public static void main(String[] args) throws Exception {
        new ControllerStandIn("127.0.0.1", args.length > 0 ? args[0] : "ACCF23A1B2C3",
                args.length > 1 ? args[1] : "LED-CONTROLLER");
        System.out.println("controller stand-in on 127.0.0.1: UDP 48899, TCP 5577");
        Thread.sleep(Long.MAX_VALUE);
    }

    // The commands with a good checksum, in the order received.
    public synchronized List<byte[]> commands() {
        return new ArrayList<>(commands);
    }

    public static String hex(byte[] data) {
        StringBuilder text = new StringBuilder();
        for (byte b : data) text.append(String.format("%02X ", b));
        return text.toString().trim();
    }

    private static void start(Runnable loop) {
        Thread thread = new Thread(loop);
        thread.setDaemon(true);
        thread.start();
    }

    private void answerDiscovery() {
        byte[] buffer = new byte[256];
        byte[] reply = (address + "," + mac + "," + model).getBytes();
        try {
            while (true) {
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                udp.receive(packet);
                if (new String(buffer, 0, packet.getLength()).equals("HF-A11ASSISTHREAD"))
                    udp.send(new DatagramPacket(reply, reply.length, packet.getSocketAddress()));
            }
        } catch (IOException closed) {
        }
    }

    private void takeCommands() {
        while (true) {
            try (Socket socket = tcp.accept()) {
                DataInputStream in = new DataInputStream(socket.getInputStream());
                int first;
                while ((first = in.read()) >= 0) {
                    byte[] data = new byte[length(first, in.available() + 1)];
                    data[0] = (byte) first;
                    in.readFully(data, 1, data.length - 1);
                    take(data, socket.getOutputStream());
                }
            } catch (IOException e) {
                if (tcp.isClosed()) return;
            }
        }
    }

    // Command length by its first byte
    private static int length(int first, int available) {
        switch (first) {
            case 0x71: case 0x81: return 4;
            case 0x31: return 8;
            case 0x10: return 12;
            case 0x51: return 70;
            case 0x21: return 88;
            default: return available;
        }
    }

    private void take(byte[] data, OutputStream out) throws IOException {
        int sum = 0;
        for (int i = 0; i < data.length - 1; i++) sum += data[i];
        if ((sum & 0xFF) != (data[data.length - 1] & 0xFF)) {
            System.out.println("controller: bad checksum: " + hex(data));
            return;
        }
        System.out.println("controller: " + hex(data));
        synchronized (this) {
            commands.add(data);
        }
        if (data[0] == 0x71) on = data[1] == 0x23;
        if (data[0] == 0x31) {
            red = data[1] & 0xFF;
            green = data[2] & 0xFF;
            blue = data[3] & 0xFF;
        }
        if (data[0] == (byte) 0x81) {
            byte[] status = {(byte) 0x81, 0x04, (byte) (on ? 0x23 : 0x24), 0x61, 0x21, 0x10,
                    (byte) red, (byte) green, (byte) blue, 0x00, 0x04, 0x00, 0x00, 0x00};
            for (int i = 0; i < 13; i++) status[13] += status[i];
            out.write(status);
        }
    }

    @Override
    public void close() {
        udp.close();
        try {
            tcp.close();
        } catch (IOException ignored) {
        }
    }
}
