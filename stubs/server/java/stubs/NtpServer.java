// Stands in for the public NTP time server the widget asks for the clock offset (UDP port 123):
// answers each client request (mode 3) with a server reply (mode 4, RFC 5905 timestamps).
package stubs;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;

/** UDP responder on 127.0.0.1 whose clock is the system clock plus offsetMillis. */
public final class NtpServer {
    /** Added to the system clock for every timestamp sent; may be changed while the server runs. */
    public volatile long offsetMillis;

    private static final long SECONDS_1900_TO_1970 = 2208988800L;
    private final DatagramSocket socket;

    /** Binds at once and serves on a daemon thread until stop(). */
    public static NtpServer start() throws IOException {
        return new NtpServer(123);
    }

    private NtpServer(int port) throws IOException {
        socket = new DatagramSocket(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port));
        Thread thread = new Thread(this::serve, "ntp-stand-in");
        thread.setDaemon(true);
        thread.start();
    }

    /** Closes the port at once, so that another server can bind it. */
    public void stop() {
        socket.close();
    }

    private void serve() {
        byte[] request = new byte[512];
        while (!socket.isClosed()) {
            try {
                DatagramPacket packet = new DatagramPacket(request, request.length);
                socket.receive(packet);
                long received = now();
                if (packet.getLength() < 48 || (request[0] & 7) != 3) {
                    continue; // only client requests get an answer
                }
                // Root delay and root dispersion, bytes 4 to 11, stay zero, while a real stratum-2
                // server reports nonzero values for its path to the reference clock.
                byte[] reply = new byte[48];
                reply[0] = (byte) (request[0] & 0x38 | 4); // leap indicator 0, the client's version, mode 4
                reply[1] = 2; // stratum
                reply[2] = request[2]; // poll interval
                reply[3] = -20; // precision, about a microsecond
                reply[12] = 127; // reference id: the address of the (local) upstream clock
                reply[15] = 1;
                stamp(reply, 16, received - received % 60000); // reference: last "synchronised" on the minute
                System.arraycopy(request, 40, reply, 24, 8); // originate = the client's transmit time
                stamp(reply, 32, received);
                stamp(reply, 40, now());
                socket.send(new DatagramPacket(reply, reply.length, packet.getSocketAddress()));
            } catch (IOException e) {
                // stop() closed the socket, or one reply could not be sent
            }
        }
    }

    private long now() {
        return System.currentTimeMillis() + offsetMillis;
    }

    /** 32-bit seconds since 1900 and 32-bit fraction, big-endian. */
    private static void stamp(byte[] buffer, int at, long millis) {
        long seconds = Math.floorDiv(millis, 1000L) + SECONDS_1900_TO_1970;
        long fraction = (Math.floorMod(millis, 1000L) << 32) / 1000;
        for (int i = 0; i < 4; i++) {
            buffer[at + i] = (byte) (seconds >>> (24 - 8 * i));
            buffer[at + 4 + i] = (byte) (fraction >>> (24 - 8 * i));
        }
    }
}
