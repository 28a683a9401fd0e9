/*
 * Converts mu-law encoded bytes into 16-bit PCM samples by looking each byte up in a 256-entry
 * table of signed sample values. The table is indexed by the byte's unsigned value, from 0 to 255.
 * decode is static and reads only the range of data it is given.
 */
package tw.com.talsavan;

public class MuLawDecoder {

  private static int ulawtable[] = {
      -32124, -31100, -30076, -29052, -28028, -27004, -25980, -24956,
      -23932, -22908, -21884, -20860, -19836, -18812, -17788, -16764,
      -15996, -15484, -14972, -14460, -13948, -13436, -12924, -12412,
      -11900, -11388, -10876, -10364, -9852, -9340, -8828, -8316,
      -7932, -7676, -7420, -7164, -6908, -6652, -6396, -6140,
      -5884, -5628, -5372, -5116, -4860, -4604, -4348, -4092,
      -3900, -3772, -3644, -3516, -3388, -3260, -3132, -3004,
      -2876, -2748, -2620, -2492, -2364, -2236, -2108, -1980,
      -1884, -1820, -1756, -1692, -1628, -1564, -1500, -1436,
      -1372, -1308, -1244, -1180, -1116, -1052, -988, -924,
      -876, -844, -812, -780, -748, -716, -684, -652,
      -620, -588, -556, -524, -492, -460, -428, -396,
      -372, -356, -340, -324, -308, -292, -276, -260,
      -244, -228, -212, -196, -180, -164, -148, -132,
      -120, -112, -104, -96, -88, -80, -72, -64,
      -56, -48, -40, -32, -24, -16, -8, 0, 32124,
      31100, 30076, 29052, 28028, 27004, 25980, 24956,
      23932, 22908, 21884, 20860, 19836, 18812, 17788, 16764,
      15996, 15484, 14972, 14460, 13948, 13436, 12924, 12412,
      11900, 11388, 10876, 10364, 9852, 9340, 8828, 8316,
      7932, 7676, 7420, 7164, 6908, 6652, 6396, 6140,
      5884, 5628, 5372, 5116, 4860, 4604, 4348, 4092,
      3900, 3772, 3644, 3516, 3388, 3260, 3132, 3004,
      2876, 2748, 2620, 2492, 2364, 2236, 2108, 1980,
      1884, 1820, 1756, 1692, 1628, 1564, 1500, 1436,
      1372, 1308, 1244, 1180, 1116, 1052, 988, 924,
      876, 844, 812, 780, 748, 716, 684, 652,
      620, 588, 556, 524, 492, 460, 428, 396,
      372, 356, 340, 324, 308, 292, 276, 260,
      244, 228, 212, 196, 180, 164, 148, 132,
      120, 112, 104, 96, 88, 80, 72, 64,
      56, 48, 40, 32, 24, 16, 8, 0};

  public MuLawDecoder() {
  }

  public static byte[] decode(byte[] data, int offset, int len) {
    // An empty or negative length returns null rather than an empty array, so callers must check
    // for null.
    if (len < 1) {
      return null;
    }
    // Each mulaw byte is decoded to 16-bit little-endian PCM, thus, output size is double of input size
    byte[] decoded = new byte[len * 2];

    short num = 0;

    // offset + len must not go past the end of data, or the array access throws.
    for(int i = 0; i < len; i++)
    {

      // The mask turns a signed byte into an index from 0 to 255; for example, byte -1 becomes 255
      // instead of a negative index.
      num = (short) ulawtable[0x000000ff & data[offset + i]];
      // The low byte is stored first and the high byte second. For example, a sample of 0x1234
      // becomes 0x34 then 0x12, and negative samples keep their two's-complement bits.
      decoded[i*2] = (byte)(num & 0xFF);
      decoded[i*2+1] = (byte)((num >> 8) & 0xFF);

    }
    return decoded;
  }

}
