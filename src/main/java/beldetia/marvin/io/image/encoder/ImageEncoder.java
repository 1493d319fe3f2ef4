package beldetia.marvin.io.image.encoder;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageTypeSpecifier;
import javax.imageio.ImageWriter;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.metadata.IIOMetadataNode;
import javax.imageio.stream.ImageOutputStream;

/**
 * Base class of the image encoders: writes an image, with the molecule source in its metadata,
 * through the ImageIO writer of {@link #writerFormatStr}.
 *
 */
public abstract class ImageEncoder {

    /** Format name of the ImageIO writer, set by the subclass. */
    protected String writerFormatStr;

    private BufferedImage image;
    private String molSource;

    public void setImage(BufferedImage image) {

        this.image = image;
    }

    public BufferedImage getImage() {

        return image;
    }

    /** Sets the molecule source written into the image; <tt>null</tt> writes none. */
    public void setMolSource(String molSource) {

        this.molSource = molSource;
    }

    /** Returns the image that is written; the subclass may convert it. */
    protected BufferedImage createImage(BufferedImage bi) {

        return bi;
    }

    /** Returns the metadata that {@link #encode()} writes. */
    protected abstract IIOMetadata createIIOMetaData() throws IOException;

    /**
     * Returns the writer's default metadata for the image, with the molecule source, when set,
     * as a text entry with keyword "molSource".
     * @param compressed whether the text is compressed (zTXt) or not (tEXt).
     */
    protected IIOMetadata createIIOMetaData(boolean compressed) throws IOException {

        // The metadata is built for the image as createImage converts it, so it matches the type
        // that encode writes.
        IIOMetadata meta = getWriter().getDefaultImageMetadata(new ImageTypeSpecifier(createImage(image)), null);
        if (molSource != null) {
            // In the PNG native format a zTXt entry holds its text in "text" with a compression
            // method, and a tEXt entry holds it in "value".
            String chunk = compressed ? "zTXt" : "tEXt";
            IIOMetadataNode entry = new IIOMetadataNode(chunk + "Entry");
            entry.setAttribute("keyword", "molSource");
            entry.setAttribute(compressed ? "text" : "value", molSource);
            if (compressed) {
                entry.setAttribute("compressionMethod", "deflate");
            }
            IIOMetadataNode text = new IIOMetadataNode(chunk);
            text.appendChild(entry);
            IIOMetadataNode root = new IIOMetadataNode(meta.getNativeMetadataFormatName());
            root.appendChild(text);
            // Merging adds the text chunk to the writer's default metadata rather than replacing
            // that metadata.
            meta.mergeTree(meta.getNativeMetadataFormatName(), root);
        }
        return meta;
    }

    /** Encodes the image and returns its bytes. */
    public byte[] encode() throws IOException {

        ImageWriter writer = getWriter();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ImageOutputStream ios = ImageIO.createImageOutputStream(out)) {
            writer.setOutput(ios);
            // getWriter takes the first registered writer for the format; if there is none, next()
            // throws NoSuchElementException.
            writer.write(new IIOImage(createImage(getImage()), null, createIIOMetaData()));
        } finally {
            // The writer is disposed even when writing fails.
            writer.dispose();
        }
        // The try-with-resources block has already closed the image stream, so its buffered output
        // is in out.
        return out.toByteArray();
    }

    private ImageWriter getWriter() {

        return ImageIO.getImageWritersByFormatName(writerFormatStr).next();
    }
}
