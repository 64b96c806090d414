/*
 * Provides static helpers for moving data out of an InputStream, either into an OutputStream as
 * raw bytes or into a String decoded as UTF-8. Both helpers read in fixed-size chunks until the
 * stream reports its end. Neither helper closes the streams it is given, so the caller still owns
 * them.
 */
package ch.torsatec.mdc.common.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.io.StringWriter;
import java.io.Writer;

/**
 * Utils for files etc
 * 
 */
public final class Files {

    private Files() {
        // to avoid instantiation
    }

    /**
     * Copies an InputStream to an OutputStream
     * 
     * @param aIn
     *            InputStream which is read
     * @param aOut
     *            OutputStream which is written
     */
    public static void CopyStream(InputStream aIn, OutputStream aOut) {
        try {
            // A chunk of 1024 bytes keeps memory use fixed whatever the size of the stream; longer
            // streams simply take more loop passes.
            byte[] buf = new byte[1024];

            int len;
            // read returns -1 only at end of stream. Otherwise it returns how many bytes it
            // filled, which can be fewer than 1024. For example, a 2500-byte stream gives 1024,
            // 1024 and then 452, and only those 452 bytes of the last pass are written.
            while ((len = aIn.read(buf, 0, buf.length)) != -1) {
                aOut.write(buf, 0, len);
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Read an InputStream and convert it to a String
     * 
     * @param input InputStream which is read as UTF-8
     * @return String representation
     * @exception IOException
     *                in case of a read problem
     */
    public static String getStringFromInputStream(InputStream input) throws IOException {

        char[] buffer = new char[4096];

        // The charset is fixed to UTF-8, so the result does not depend on the platform default
        // encoding. The reader decodes at most 4096 chars per call into the shared buffer.
        Reader reader = new InputStreamReader(input, "UTF-8");
        Writer writer = new StringWriter();

        // The first read happens before the loop, so an empty stream returns -1 at once and yields
        // an empty String.
        int n = reader.read(buffer);
        while (-1 != n) {
            writer.write(buffer, 0, n);
            n = reader.read(buffer);
        }
        return writer.toString();
    }
}
