package beldetia.marvin.io.image.exporter;

import beldetia.common.util.MProgressMonitor;
import beldetia.marvin.io.MolExportException;
import beldetia.marvin.io.image.encoder.PngEncoder;
import beldetia.struc.MPropertyContainer;
import beldetia.struc.Molecule;

import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.IOException;

/**
 * An export module that exports Portable Network Graphics (PNG) images.
 * Options that can be passed in the export options String:
 * <ul>
 * <li>"<em>b<bits></em>": Pixel depth in number of bits for PNG file. Legal values are 1, 2, 4, 8, 24 and 32.
 * <li>"<i>nosource</i>": default is to write the molecule source into the image.
 * </ul>
 *
 */
public class PngExport extends ImageExport {

    /**
     * Passed as is to PngEncoder.setBitDepth, which throws IllegalArgumentException unless the
     * value is 1, 2, 4, 8, 24 or 32.
     */
    public int bitsPerPixel;

    /**
     * Valid color depth values for PNG image export.
     *
     */
    private static final long VALID_BITS_PER_PIXEL[] = new long[]{1L, 2L, 4L, 8L, 24L, 32L};

    /**
     * Calls first {@link beldetia.marvin.io.image.exporter.ImageExport#convert(beldetia.struc.Molecule)}
     * and then {@link #convert(Image)}.
     * @param mol
     * @return The exported image as a byte array.
     *
     * @throws beldetia.marvin.io.MolExportException
     *
     * @see beldetia.marvin.io.image.exporter.ImageExport#convert(beldetia.struc.Molecule)
     */
    @Override
    public Object convert(Molecule mol) throws MolExportException {

        // super.convert must return an Image, and encodeImage further requires a BufferedImage, or
        // a ClassCastException follows.
        return convert((Image)super.convert(mol));
    }

    /**
     * Encodes the given image into Portable Network Graphics (PNG) and returns as byte array.
     *
     * @param image
     * @return The exported image as a byte array.
     *
     * @throws beldetia.marvin.io.MolExportException
     *
     */
    public Object convert(Image image) throws MolExportException {

        // An enabled alpha channel overrides any depth given with the b option.
        if (isAlphaChannelEnabled()) {
            bitsPerPixel = 32;
        }

        return encodeImage(image);
    }

    /**
     * Start conversion and write to <em>outputFile</em>. Sets
     * {@link #bitsPerPixel bitsPerPixel} to 32 before opening.
     * @param outputFile
     * @param displayOptions
     */
    @Override
    public Object open(String outputFile, MPropertyContainer displayOptions) throws MolExportException {

        /* Working with 32-bit depth if the remaining color can be the alpha:*/
        bitsPerPixel = 32;

        // The 32-bit default is in place before super.open starts the export.
        return super.open(outputFile, displayOptions);
    }

    public byte[] doExportImage(Object oneData, MProgressMonitor monitor) {

        return encodeImage(oneData);
    }

    /**
     * Encodes the image with a {@link beldetia.marvin.io.image.encoder.PngEncoder PngEncoder};
     * returns <tt>null</tt> if encoding fails.
     *
     */
    private byte[] encodeImage(final Object oneData) {

        PngEncoder encoder = new PngEncoder();
        // Throws ClassCastException if the data is not a BufferedImage.
        encoder.setImage((BufferedImage)oneData);
        if (saveSource) {
            encoder.setMolSource(getMolSource());
        }
        encoder.setBitDepth(bitsPerPixel);

        // On an IOException, only the message is printed and null is returned, so callers must
        // handle a null result.
        try {
            return encoder.encode();
        } catch (IOException ex) {
            System.err.println(ex.getMessage());
            return null;
        }

    }

    /**
     * Extracts the given options.
     * 
     * @link beldetia.marvin.io.image.exporter.ImageExport#parseOption(java.lang.String, int)
     */
    @Override
    protected int parseOption(String options, int pos) throws IllegalArgumentException {

        int c;

        // Options known by the superclass are handled there:
        c = super.parseOption(options, pos);
        // The superclass returns pos unchanged when it does not recognise the option.
        if (c != pos) {
            return c;
        }

        if (options.charAt(pos) == 'b') {
            // Get bits per pixel:
            int e = findEndInt(options, pos + 1);
            long value = readLong(options, pos + 1, e, 10, "Bits/pixel");

            boolean ok = false;
            for (int i = 0; (i < VALID_BITS_PER_PIXEL.length) && (ok == false); i++) {
                ok = VALID_BITS_PER_PIXEL[i] == value;
            }
            if (ok == false) {
                throw new IllegalArgumentException("Invalid bits/pixel option \"" + 
                        options.substring(pos, e) + "\". " +
                        "Valid values are 1, 2, 4, 8, 24, 32");
            }
            bitsPerPixel = (int)value;
            c = e;
        } else {
            int e = pos;
            // Other options run to the next space, comma or line break. Only "nosource", in any
            // case, has an effect, and unknown names are skipped.
            while ((e < options.length()) && (" ,\n\r\t".indexOf(options.charAt(e)) < 0)) {
                e++;
            }
            String optname = options.substring(pos, e);

            if (optname.equalsIgnoreCase("nosource")) {
                saveSource = false;
            }

            c = pos + optname.length();

        }

        return c;
    }

}
