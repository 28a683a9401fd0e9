/*
 * Converts a byte array to standard Base64 text. Each full three-byte group becomes four alphabet
 * characters, and a final one- or two-byte remainder is padded with '=', so the output has four
 * characters for every started group.
 */
package tw.com.talsavan.mjpeg;

import java.io.ByteArrayOutputStream;

public final class Base64Encoder {

    public static String encode(byte[] dataBuf) {
        byte[] charBuf = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/".getBytes();
        int len = 0;
        int dataLen = dataBuf.length;
        int byteNo = dataLen % 3;
        // cnt is the length covered by whole groups. For 7 bytes, byteNo is 1 and cnt is 6, which
        // gives two groups and then one padded tail.
        int cnt = dataLen - byteNo;
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        for (len = 0; len < cnt; len += 3) {
            int c0 = dataBuf[len] & 255;
            int c1 = dataBuf[len + 1] & 255;
            int c2 = dataBuf[len + 2] & 255;
            baos.write(charBuf[(c0 >>> 2) & 63]);
            baos.write(charBuf[((c0 << 4 | c1 >>> 4) & 63)]);
            baos.write(charBuf[((c1 << 2 | c2 >>> 6) & 63)]);
            baos.write(charBuf[(c2 & 63)]);
        }
        switch (byteNo) {
            case 1:
                int c0 = dataBuf[cnt] & 255;
                baos.write(charBuf[((c0 >>> 2) & 63)]);
                baos.write(charBuf[(c0 << 4 & 63)]);
                // One leftover byte yields two characters and two pads.
                baos.write('=');
                baos.write('=');
                break;
            // Two leftover bytes give three characters and one pad, and the low two bits of the
            // third character are zero.
            case 2:
                c0 = dataBuf[cnt] & 255;
                int c1 = dataBuf[(cnt + 1)] & 255;
                baos.write(charBuf[((c0 >>> 2) & 63)]);
                baos.write(charBuf[((c0 << 4 | c1 >>> 4) & 63)]);
                baos.write(charBuf[((c1 << 2) & 63)]);
                baos.write('=');
        }
        return baos.toString();
    }
}
