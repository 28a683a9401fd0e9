/*
 * Encodes a byte array as standard Base64 text, using "+" and "/" and padding with "=" to a
 * multiple of four characters.
 */
package tw.com.talsavan;

import java.io.ByteArrayOutputStream;

public class Base64
{
    /**
     * Each 3 input bytes become 4 characters; for example, "Man" (0x4D, 0x61, 0x6E) becomes
     * "TWFu". Empty input gives an empty string.
     */
    public static String Encode(byte [] _byaData)
    {
        byte[] byaEncodeTable = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/".getBytes();

        int iLenIn = _byaData.length;
        // iLenOut is the length covered by whole 3-byte groups; for example, 7 bytes give iMod 1
        // and iLenOut 6.
        int iMod = iLenIn % 3;
        int iLenOut = iLenIn - iMod;
        int a1,a2,a3;

        ByteArrayOutputStream osBA = new ByteArrayOutputStream();

        for(int i = 0; i < iLenOut; i += 3)
        {
            a1 = _byaData[i] & 0xff;
            a2 = _byaData[i+1] & 0xff;
            a3 = _byaData[i+2] & 0xff;

            osBA.write(byaEncodeTable[(a1 >>> 2 ) & 0x3f]);
            // The mask 0x3f drops the bits shifted above six, keeping only the 4 low bits of a1
            // and the 2 high bits of a2.
            osBA.write(byaEncodeTable[((a1 << 4) | (a2 >>> 4) ) & 0x3f]);
            osBA.write(byaEncodeTable[((a2 << 2) | (a3 >>> 6)) & 0x3f]);
            osBA.write(byaEncodeTable[a3 & 0x3f]);
        }

        // Encode the leftover 1 or 2 bytes with "=" padding
        switch(iMod)
        {
            case 1:     a1 = _byaData[iLenOut] & 0xff;
                        osBA.write(byaEncodeTable[(a1 >>> 2 ) & 0x3f]);
                        osBA.write(byaEncodeTable[(a1 << 4) & 0x3f]);
                        osBA.write('=');
                        osBA.write('=');
                        break;
            case 2:     a1 = _byaData[iLenOut] & 0xff;
                        a2 = _byaData[iLenOut+1] & 0xff;
                        osBA.write(byaEncodeTable[(a1 >>> 2 ) & 0x3f]);
                        osBA.write(byaEncodeTable[((a1 << 4) | (a2 >>> 4)) & 0x3f]);
                        osBA.write(byaEncodeTable[(a2 << 2) & 0x3f]);
                        osBA.write('=');
                        break;
        }

        return osBA.toString();
    }

}
