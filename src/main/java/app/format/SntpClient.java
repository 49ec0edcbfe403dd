/*
 * Queries an NTP server over UDP port 123 with a 48-byte request. It stores the resulting network
 * time in ntpTimeMillis, together with the SystemClock.elapsedRealtime reading at which that time
 * applies. NTP timestamps are 32-bit seconds since 1900 followed by a 32-bit binary fraction, and
 * readTimestamp and writeTimestamp convert between them and Unix milliseconds. requestTime returns
 * false on any exception, and then both fields stay unchanged.
 */
package app.format;

import android.os.SystemClock;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

public class SntpClient {
    public long ntpTimeMillis;
    public long elapsedAtSync;

    public final long readUnsignedInt(byte[] bytes, int offset) {
        //convert two's complement to unsigned (java doesn't have unsigned)
        //reads four bytes in big-endian order
        int b1 = bytes[offset];
        int b2 = bytes[offset+1];
        int b3 = bytes[offset+2];
        int b4 = bytes[offset+3];

        // Example: byte -1 becomes 128 + (128 - 1) = 255.
        if ( b1 < 0 ) { b1 = 128 + (128 + b1); } // 10000000 + (10000000 + b1)
        if ( b2 < 0 ) { b2 = 128 + (128 + b2); } // 10000000 + (10000000 + b2)
        if ( b3 < 0 ) { b3 = 128 + (128 + b3); } // 10000000 + (10000000 + b3)
        if ( b4 < 0 ) { b4 = 128 + (128 + b4); } // 10000000 + (10000000 + b4)

        long result = ((long)b1 << 24) + ((long)b2 << 16) + ((long)b3 << 8) + (long)b4;

        return result;
    }

    public final long readTimestamp(byte[] buffer, int offset) {
        // Example: seconds 2208988800 with fraction 0x80000000 gives 0 + 1000 * 2^31 / 2^32 = 500
        // ms after 1970.
        long seconds = readUnsignedInt(buffer, offset);
        long fraction = readUnsignedInt(buffer, offset + 4);

        //get milliseconds since 1900 then shift it to 1970 in milliseconds
        long result = seconds * 1000 - 2208988800L * 1000 + 1000 * fraction/ 0x100000000L;

        return result;
    }

    public boolean requestTime(String NTP_SERVER, int timeout) {
        boolean result = false;

        DatagramSocket socket = null;
        try{
            socket = new DatagramSocket();
            socket.setSoTimeout(timeout);

            InetAddress address = InetAddress.getByName(NTP_SERVER);
            byte[] buffer = new byte[48];
            DatagramPacket packet = new DatagramPacket(buffer, buffer.length, address, 123);

            // 0x1B sets leap indicator 0, version 3 and mode 3 (client) in the first header byte.
            buffer[0] = 0x1B;

            long systemTime = System.currentTimeMillis();
            long now = SystemClock.elapsedRealtime();

            // The client's transmit time goes at offset 40, and the server echoes it back as the
            // originate timestamp at offset 32.
            writeTimestamp(buffer, 40, systemTime);

            socket.send(packet);
            // The reply reuses buffer, so the server's response overwrites the request bytes.
            packet = new DatagramPacket(buffer, buffer.length);
            socket.receive(packet);

            long after = SystemClock.elapsedRealtime();

            // The local time at reception is estimated as the wall clock at send plus the elapsed
            // realtime during the exchange.
            long sntpTime = systemTime + (after - now);
            long sntpReferenceTimestamp = readTimestamp(buffer, 24);
            long sntpOriginateTimestamp = readTimestamp(buffer, 32);
            long sntpReceiveTimestamp = readTimestamp(buffer, 40);
            long sntpRoundTripTime = (sntpReceiveTimestamp - sntpTime) + (sntpOriginateTimestamp - sntpReferenceTimestamp);

            // elapsedAtSync pairs this time with a realtime reading, so NtpTimeSync.now can
            // advance it without using the wall clock.
            ntpTimeMillis = sntpTime + sntpRoundTripTime / 2;
            elapsedAtSync = after;

            result = true;
        }
        catch(Exception e){
        } finally {
            if (socket != null) {
                socket.close();
            }
        }

        return result;
    }

    public final void writeTimestamp(byte[] buffer, int offset, long time) {
        long msStamp = time;
        // Example: 1500 ms gives 1 second, written as 2208988801, with a 500 ms remainder for the
        // fraction.
        long seconds = msStamp / 1000;

        //milliseconds to seconds and from 1970 to 1900
        long value = seconds + 2208988800L;
        //by 8 bytes
        buffer[offset++] = (byte) (value >> 24);
        buffer[offset++] = (byte) (value >> 16);
        buffer[offset++] = (byte) (value >> 8);
        buffer[offset++] = (byte) (value >> 0);
        //fraction of a second, last byte is random
        long seconds2 = msStamp - seconds * 1000;
        long seconds3 = seconds2 * 0x100000000L;
        // Example: a 500 ms remainder gives 500 * 2^32 / 1000 = 2147483648 (0x80000000).
        long seconds4 = seconds3 / 1000;
        value = seconds4;

        buffer[offset++] = (byte) (value >> 24);
        buffer[offset++] = (byte) (value >> 16);
        buffer[offset++] = (byte) (value >> 8);
        buffer[offset++] = (byte) (Math.random() * 255.0);
    }
}
