/*
 * Converts Java millisecond times to and from the 8-byte big-endian NTP timestamp that NtpTimeSync
 * sends and receives, and carries the corrected time with its elapsed-realtime reference.
 */
package app.widget.util;

/**
 * NtpTimeSync's request and result: writes and reads 64-bit NTP timestamps (seconds since 1900
 * and a 32-bit fraction, big-endian, RFC 5905), and holds the corrected time that was taken.
 */
public class NtpTime {
    /** Seconds from 1900-01-01 to 1970-01-01. */
    private static final long OFFSET_1900_TO_1970 = 2208988800L;

    /** The corrected time, in Java milliseconds. */
    public long ntpTime;

    /** The elapsed realtime at which ntpTime was taken. */
    public long ntpTimeReference;

    /** Writes a Java time in milliseconds as an NTP timestamp at offset. */
    public void writeTimeStamp(byte[] buf, int offset, long millis) {
        long seconds = millis / 1000L + OFFSET_1900_TO_1970;
        // The 500 ms part of a 1500 ms time becomes 500 * 2^32 / 1000 = 0x80000000, half a second.
        long fraction = (millis % 1000L) * 0x100000000L / 1000L;
        long value = (seconds << 32) | fraction;
        for (int i = 7; i >= 0; i--) {
            buf[offset + i] = (byte) value;
            value >>>= 8;
        }
    }

    /** Reads the NTP timestamp at offset as a Java time in milliseconds. */
    public long readTimeStamp(byte[] buf, int offset) {
        long value = 0L;
        for (int i = 0; i < 8; i++) {
            value = (value << 8) | (buf[offset + i] & 0xffL);
        }
        long seconds = value >>> 32;
        long fraction = value & 0xffffffffL;
        // Adding half of 2^32 rounds to the nearest millisecond, so the truncated fraction written
        // for 1 ms (4294967) still reads back as 1.
        return (seconds - OFFSET_1900_TO_1970) * 1000L + ((fraction * 1000L + 0x80000000L) >>> 32);
    }
}
