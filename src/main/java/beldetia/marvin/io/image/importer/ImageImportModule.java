package beldetia.marvin.io.image.importer;

import beldetia.struc.Molecule;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * Base class of the image import modules: reads the molecule whose source is stored in an image.
 *
 */
public abstract class ImageImportModule {

    /** Returns the molecule source stored in the image, or <tt>null</tt> if there is none. */
    protected abstract byte[] readSourceFromImage(InputStream istr) throws IOException;

    /** Reads the whole stream. */
    protected byte[] getStreamData(InputStream istr) throws IOException {

        // Reads to the end of the stream, so the whole image is held in memory.
        return istr.readAllBytes();
    }

    /**
     * Reads the molecule from the image.
     * @return the molecule, or <tt>null</tt> if the image holds no molecule source.
     * @throws IllegalArgumentException if the source is not a molfile.
     */
    public Molecule readMol(InputStream istr) throws IOException {

        byte[] source = readSourceFromImage(istr);
        // ISO-8859-1 maps every byte to one char, so any bytes decode. The Molecule constructor
        // throws IllegalArgumentException if the text is not a molfile.
        return (source == null) ? null : new Molecule(new String(source, StandardCharsets.ISO_8859_1));
    }
}
