/*
 * Queries an NTP server once over UDP and records how far the device wall clock is from server
 * time. One 48-byte buffer carries the request and is reused for the reply. The reply's timestamps
 * are combined with the monotonic elapsedRealtime clock to estimate the offset. The offset is then
 * saved to the app's shared preferences, where it can be added to System.currentTimeMillis.
 */
package app.widget.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.util.Log;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

final public class NtpTimeSync {
    public final static String logTag = "b";

    // the difference between the NTP time and System.currentTimeMillis is stored in shared preferences
    public static void syncTimeFromNtp(Context context) {
        String ntpServer = "time.google.com";

        NtpTime resultSnapshot = new NtpTime();

        boolean timeSkewDetected;

        final int timeout = 3000; // milliseconds
        DatagramSocket socket = null;

        try {
            socket = new DatagramSocket();
            // The timeout bounds socket.receive, so a lost reply ends in SocketTimeoutException
            // and the failure branch instead of blocking forever.
            socket.setSoTimeout(timeout);

            InetAddress address = InetAddress.getByName(ntpServer);

            int NTP_PORT = 123;

            // send NTP request
            byte[] buf = new byte[48];
            DatagramPacket packet = new DatagramPacket(buf, buf.length, address, NTP_PORT);

            // LI = 0, version = 3, mode = 3 (client)
            buf[0] = 0x1b;

            // get current time and write it to the request packet
            final long now = System.currentTimeMillis();
            // elapsedRealtime is monotonic, so a wall-clock change during the request does not
            // distort the measured round trip.
            final long elapsedRealtimeWhenSent = SystemClock.elapsedRealtime();
            resultSnapshot.writeTimeStamp(buf, 40, now);

            socket.send(packet);

            DatagramPacket responsePacket = new DatagramPacket(buf, buf.length);
            socket.receive(responsePacket);

            // analyze response
            final long elapsedRealtimeWhenReceived = SystemClock.elapsedRealtime();
            // Despite its name this is the local wall-clock time at receipt: the send time plus
            // the elapsed round trip. For example, now 1000 and a 100 ms round trip give 1100.
            final long approximateServerTimeAtReceipt = now + (elapsedRealtimeWhenReceived - elapsedRealtimeWhenSent);

            long originate = resultSnapshot.readTimeStamp(buf, 24); // we transmitted this in previous request as "now"
            long receive = resultSnapshot.readTimeStamp(buf, 32);
            long transmit = resultSnapshot.readTimeStamp(buf, 40);

            final long serverTransmitOffset = transmit - approximateServerTimeAtReceipt;
            final long serverReceiveOffset = receive - originate;

            // Averages the two one-way offsets. With originate 1000, receive 1550, transmit 1560
            // and local receipt 1100, the offsets are 550 and 460, their mean is 505, and the
            // corrected time is 1605.
            final long correctedTimestamp = approximateServerTimeAtReceipt + ((serverTransmitOffset +
                    serverReceiveOffset) / 2);

            resultSnapshot.ntpTime = correctedTimestamp;
            resultSnapshot.ntpTimeReference = elapsedRealtimeWhenReceived;

            // Any exception above, including a failed lookup or the receive timeout, skips this
            // assignment and lands in the false branch.
            timeSkewDetected = true;
        } catch (Exception e) {
            timeSkewDetected = false;
        } finally {
            if (socket != null)
                socket.close();
        }

        if (timeSkewDetected) {
            // adjust timestamp and save its difference from the system clock
            long now = resultSnapshot.ntpTime + SystemClock.elapsedRealtime() - resultSnapshot.ntpTimeReference;

            Log.i(logTag, "Get timestamp from NTP server succeeded: " + now);

            SharedPreferences.Editor editor = context.getSharedPreferences(context.getPackageName(),Context.MODE_PRIVATE).edit();
            // The delta is positive when the device clock is behind the server. For example, NTP
            // 1605 against a device reading of 1100 stores 505.
            editor.putLong("deviceDeltaTimestamp", now - System.currentTimeMillis());
            editor.apply();
        } else {
            Log.i(logTag, "Get timestamp from NTP server failed");
        }
    }
}
