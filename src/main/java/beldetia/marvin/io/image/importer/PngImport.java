package beldetia.marvin.io.image.importer;

import beldetia.common.util.ByteVector;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;

/**
 * Importing files in the Portable Network Graphics file format (PNG).
 * Only the molecule source stored in the image can be read.
 *
 */
public class PngImport extends ImageImportModule {

    /**
     * Reads the source of the molecule from the image.
     *
     * @param istr the <em>InputStream</em> from which the bytes are read.
     * @return the molecule source, or <tt>null</tt> if no zTXt chunk with the "molSource" keyword
     * was found.
     * @throws IOException if reading or decompressing fails.
     *
     */
    protected byte[] readSourceFromImage(InputStream istr) throws IOException {

        byte[] bytesIn = getStreamData(istr);

        ByteVector vec = new ByteVector();
        int i = 0;
        // Looks for a zTXt chunk type followed by the keyword "molSource". Math.min keeps the
        // String within the array near its end.
        while ((i < (bytesIn.length - 4))
                && !(bytesIn[i] == 'z' && bytesIn[i + 1] == 'T' && bytesIn[i + 2] == 'X'
                && bytesIn[i + 3] == 't'
                && new String(bytesIn, i + 4, Math.min(9, bytesIn.length - (i + 4)))
                        .startsWith("molSource"))) {
            i++;
        }
        // A chunk's 4-byte length comes just before its type, so the type must start at index 4 or
        // later.
        if ((i < (bytesIn.length - 4)) && (i > 3)) {
            // Big-endian length of the chunk data, e.g. bytes 00 00 01 2C give 300.
            int chunkLength = ((bytesIn[i - 4] & 0xff) << 24) | ((bytesIn[i - 3] & 0xff) << 16)
                    | ((bytesIn[i - 2] & 0xff) << 8) | (bytesIn[i - 1] & 0xff);

            // Rejects lengths with the top bit set, which read as negative, and data running past
            // the end of the input.
            if ((chunkLength >= 0) && (chunkLength < bytesIn.length - (i + 4))) {
                vec.addElements(bytesIn, i + 4, chunkLength);

                byte[] zBuf = vec.toArray();
                String tag = new String(zBuf);

                if (tag.startsWith("molSource")) {

                    // Throw out the "molSource" tag:
                    for (int j = 0; j < "molSource".length(); j++) {
                        vec.removeElementAt(0);
                    }
                    // Throw out the separator and compression method bytes:
                    vec.removeElementAt(0);
                    vec.removeElementAt(0);

                    zBuf = vec.toArray();
                    vec.removeAllElements();

                    // Decompress data:
                    Inflater inflater = new Inflater(false);
                    // Inflater(false) expects zlib-wrapped data, which is what zTXt holds.
                    try (InflaterInputStream in = new InflaterInputStream(
                            new ByteArrayInputStream(zBuf),
                            inflater)) {
                        byte[] buf = new byte[100];
                        int len;
                        while ((len = in.read(buf)) != -1) {
                            vec.addElements(buf, 0, len);
                        }
                    } finally {
                        // Closing the stream does not end an Inflater passed in by the caller, so
                        // its native memory is freed here.
                        inflater.end();
                    }

                }
                return vec.toArray();
            }
        }

        return null;
    }

}
