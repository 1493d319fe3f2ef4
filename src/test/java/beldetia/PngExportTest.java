/*
 * Checks the PNG export path end to end on the example molfile. The tests cover drawing and size
 * options, the bit depth chosen by the "b" option, and the molecule source stored in the image and
 * read back. They also cover transparent backgrounds and colours, and the errors raised for bad
 * options or for text that is not a molfile. export writes a file the way a caller of PngExport
 * does, readMol reads the molecule back and closes the stream, and header reports the bit depth
 * and colour type from the PNG's IHDR chunk.
 */
package beldetia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import beldetia.marvin.io.MolExportException;
import beldetia.marvin.io.image.encoder.PngEncoder;
import beldetia.marvin.io.image.exporter.PngExport;
import beldetia.marvin.io.image.importer.PngImport;
import beldetia.struc.MPropertyContainer;
import beldetia.struc.Molecule;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.ImageTypeSpecifier;
import javax.imageio.ImageWriter;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.metadata.IIOMetadataNode;
import javax.imageio.stream.ImageInputStream;
import javax.imageio.stream.ImageOutputStream;

import org.junit.Test;

public class PngExportTest {

    /**
     * Read relative to the working directory when the class initialises; a failure there makes
     * every test of the class fail.
     */
    static final String MOLFILE = read("example/pyridinol.mol");

    static String read(String path) {
        try {
            return Files.readString(Paths.get(path));
        } catch (Exception ex) {
            throw new IllegalStateException(ex);
        }
    }

    /** Exports the example molecule with the given options, as a caller of PngExport does. */
    static File export(String options) throws Exception {
        File file = File.createTempFile("export", ".png");
        // The file is removed only when the JVM exits.
        file.deleteOnExit();
        MPropertyContainer displayOptions = new MPropertyContainer();
        displayOptions.setProperty("exportOptions", options);
        PngExport export = new PngExport();
        // An invalid option makes open throw MolExportException before write is reached.
        export.open(file.getPath(), displayOptions);
        export.write(new Molecule(MOLFILE));
        return file;
    }

    static Molecule readMol(InputStream in) throws Exception {
        // try (in) closes the stream that the caller passes in, even when reading fails.
        try (in) {
            return new PngImport().readMol(in);
        }
    }

    /** Returns the IHDR bit depth and colour type of the PNG, such as "4 Palette". */
    static String header(File png) throws Exception {
        try (ImageInputStream in = ImageIO.createImageInputStream(png)) {
            // Takes the first reader that accepts the stream; the element and attribute names read
            // below are those of the PNG native metadata format.
            ImageReader reader = ImageIO.getImageReaders(in).next();
            reader.setInput(in);
            IIOMetadataNode ihdr = (IIOMetadataNode)((IIOMetadataNode)reader.getImageMetadata(0)
                    .getAsTree("javax_imageio_png_1.0")).getElementsByTagName("IHDR").item(0);
            return ihdr.getAttribute("bitDepth") + " " + ihdr.getAttribute("colorType");
        }
    }

    @Test
    public void exportWritesTheDrawnMoleculeIntoTheFile() throws Exception {
        BufferedImage image = ImageIO.read(export("w300,h200"));
        assertEquals(300, image.getWidth());
        assertEquals(200, image.getHeight());
        // Without transbg the background is white and atoms are placed within a 20 pixel margin,
        // so the corner pixel is expected to stay white.
        assertEquals(Color.WHITE.getRGB(), image.getRGB(0, 0));
        int dark = 0;
        for (int x = 0; x < 300; x++) {
            for (int y = 0; y < 200; y++) {
                // Counts pixels whose blue channel is below 100, which the black bonds and labels
                // produce on the white background.
                dark += (image.getRGB(x, y) & 0xff) < 100 ? 1 : 0;
            }
        }
        assertTrue("bonds and labels are drawn", dark > 200);
    }

    @Test
    public void encodesAnImageThatTheCallerHolds() throws Exception {
        // A new ARGB image is all zeros, fully transparent, so only its size and the stored source
        // are checked.
        BufferedImage image = new BufferedImage(50, 40, BufferedImage.TYPE_INT_ARGB);
        PngEncoder encoder = new PngEncoder();
        encoder.setImage(image);
        encoder.setBitDepth(8);
        encoder.setMolSource(MOLFILE);
        byte[] png = encoder.encode();
        assertEquals(40, ImageIO.read(new ByteArrayInputStream(png)).getHeight());
        assertEquals(MOLFILE, readMol(new ByteArrayInputStream(png)).getSource());

        PngExport export = new PngExport();
        // With no output file and no options, the export keeps its defaults and can still convert.
        export.open(null, null);
        // Converting a BufferedImage is expected to keep its 50 pixel width rather than the 400
        // pixel default used when drawing molecules.
        assertEquals(50, ImageIO.read(new ByteArrayInputStream((byte[])export.convert(image))).getWidth());
        assertEquals(50, ImageIO.read(new ByteArrayInputStream(export.doExportImage(image, null))).getWidth());
    }

    @Test
    public void readsTheMoleculeBackOutOfTheImage() throws Exception {
        // 24-bit output must still carry the source; the example molecule has 7 atoms with
        // nitrogen first.
        Molecule mol = readMol(new FileInputStream(export("b24")));
        assertEquals(MOLFILE, mol.getSource());
        assertEquals(7, mol.getAtomCount());
        assertEquals("N", mol.getAtomSymbol(0));

        // Another compressed text chunk before the source:
        BufferedImage image = new BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB);
        // Writes the PNG with ImageIO itself, so the molecule source sits in a second zTXt entry
        // after an unrelated "Comment" one.
        ImageWriter writer = ImageIO.getImageWritersByFormatName("png").next();
        IIOMetadata meta = writer.getDefaultImageMetadata(new ImageTypeSpecifier(image), null);
        IIOMetadataNode zTXt = new IIOMetadataNode("zTXt");
        // The order matters: the read-back must pick the entry by its "molSource" keyword, not
        // take the first compressed text.
        for (String[] keywordAndText : new String[][] {{"Comment", "drawn"}, {"molSource", MOLFILE}}) {
            IIOMetadataNode entry = new IIOMetadataNode("zTXtEntry");
            entry.setAttribute("keyword", keywordAndText[0]);
            entry.setAttribute("text", keywordAndText[1]);
            entry.setAttribute("compressionMethod", "deflate");
            zTXt.appendChild(entry);
        }
        IIOMetadataNode root = new IIOMetadataNode("javax_imageio_png_1.0");
        root.appendChild(zTXt);
        // mergeTree adds the text entries to the writer's default metadata rather than replacing
        // it.
        meta.mergeTree("javax_imageio_png_1.0", root);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        try (ImageOutputStream out = ImageIO.createImageOutputStream(png)) {
            writer.setOutput(out);
            writer.write(new IIOImage(image, null, meta));
        }
        assertEquals(MOLFILE, readMol(new ByteArrayInputStream(png.toByteArray())).getSource());
    }

    @Test
    public void bitsOptionOverridesThe32BitDefault() throws Exception {
        // "b4" gives a 4-bit palette; "w100" sets only the width, so the 32-bit default is written
        // as four 8-bit channels, RGBAlpha.
        assertEquals("4 Palette", header(export("b4")));
        assertEquals("8 RGBAlpha", header(export("w100")));
    }

    @Test
    public void nosourceLeavesTheSourceOut() throws Exception {
        // nosource leaves no source in the image, so readMol returns null.
        assertNull(readMol(new FileInputStream(export("b8,nosource"))));
    }

    @Test
    public void transbgGivesATransparentBackgroundAt32Bits() throws Exception {
        File png = export("b8,transbg");
        // transbg is expected to override b8 and give 32-bit RGBAlpha output.
        assertEquals("8 RGBAlpha", header(png));
        assertEquals(0, ImageIO.read(png).getRGB(0, 0) >>> 24);
    }

    @Test
    public void onlyTheTransparentColourTurnsTransparent() throws Exception {
        BufferedImage image = new BufferedImage(20, 10, BufferedImage.TYPE_INT_RGB);
        java.awt.Graphics g = image.getGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, 20, 10);
        g.setColor(Color.BLACK);
        g.drawLine(0, 5, 19, 5);
        // White is the transparent colour at each depth. At 1 bit the white is expected to stay
        // opaque, while at every other depth it becomes fully transparent and black stays opaque.
        for (int depth : new int[] {1, 2, 4, 8, 24}) {
            BufferedImage read = encodeWithTransparentColor(image, depth, 0xffffff);
            assertEquals("white at " + depth, depth == 1 ? 255 : 0, read.getRGB(0, 0) >>> 24);
            assertEquals("black at " + depth, 0xff000000, read.getRGB(0, 5));
        }
        // A colour of the 8-bit colour cube, which the 2-bit palette lacks:
        g.setColor(new Color(0x0066aa));
        g.fillRect(0, 0, 20, 10);
        // The same colour is expected to turn transparent at 8 bits but stay opaque at 2 bits.
        assertEquals(0, encodeWithTransparentColor(image, 8, 0x0066aa).getRGB(0, 0) >>> 24);
        assertEquals(255, encodeWithTransparentColor(image, 2, 0x0066aa).getRGB(0, 0) >>> 24);
    }

    static BufferedImage encodeWithTransparentColor(BufferedImage image, int depth, int color)
            throws Exception {
        // Encodes the image at the given depth with one colour marked transparent and decodes it
        // with ImageIO, so the tests see the colours and alpha that a reader gets.
        PngEncoder encoder = new PngEncoder();
        encoder.setImage(image);
        encoder.setBitDepth(depth);
        encoder.setTransparentColor(color);
        return ImageIO.read(new ByteArrayInputStream(encoder.encode()));
    }

    @Test
    public void invalidOptionsEndInMolExportException() throws Exception {
        // "wx" fails this way: after w, findEndInt finds no digits and returns 1, so readLong
        // parses the empty substring. Its message, "Invalid Width option "wx": number expected at
        // position 1", holds the whole options string and is passed on by open. "b7" is expected
        // to fail likewise.
        for (String option : new String[] {"b7", "wx"}) {
            try {
                export(option);
                fail(option);
            } catch (MolExportException ex) {
                assertTrue(ex.getMessage(), ex.getMessage().contains(option));
            }
        }
    }

    @Test
    public void moleculeRefusesTextThatIsNotAMolfile() {
        try {
            new Molecule("CCO\n");
            fail();
        } catch (IllegalArgumentException ex) {
            assertTrue(ex.getMessage(), ex.getMessage().contains("line 4"));
        }
    }
}
