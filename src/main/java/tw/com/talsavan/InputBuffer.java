package tw.com.talsavan;

import java.io.InputStream;
import java.io.Reader;

/**
 * Input buffer holding either a byte based or a character based source.
 */
final class InputBuffer {
    /**
     * The byte based input stream.
     */
    InputStream inputStream;

    /**
     * The character based input stream.
     */
    Reader reader;

    /**
     * The byte buffer.
     */
    byte[] byteBuffer;

    /**
     * The character buffer.
     */
    char[] charBuffer;

    /**
     * Temp buffer for reader.
     */
    char[] tempChars = new char[1024];

    /**
     * The start of the buffer.
     */
    int bufferStart = 0;

    /**
     * The end of the buffer.
     */
    int bufferEnd = 0;


    /**
     * Creates a new instance using byte based InputStream.
     * 
     * @param config
     *            The resource properties.
     * @param is
     *            The byte based input stream.
     */
    public InputBuffer(ResourceProperties config, InputStream is) {
        this.inputStream = is;
        this.byteBuffer = new byte[8192];
    }

    /**
     * Creates a new instance using character based Reader.
     * 
     * 
     * @param config
     *            The resource properties.
     * @param reader
     *            The character based reader.
     */
    public InputBuffer(ResourceProperties config, Reader reader) {
        this.reader = reader;
        this.charBuffer = new char[8192];
    }

}
