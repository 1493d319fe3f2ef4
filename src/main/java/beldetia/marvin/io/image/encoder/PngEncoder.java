package beldetia.marvin.io.image.encoder;

import java.awt.image.BufferedImage;
import java.awt.image.IndexColorModel;
import java.io.IOException;

import javax.imageio.metadata.IIOMetadata;
import javax.imageio.metadata.IIOMetadataNode;

import org.w3c.dom.NodeList;

/**
 * A Portable Network Graphics (PNG) encoder.
 *
 */

public class PngEncoder extends ImageEncoder {

    /** Color types of the PNG image format. */
    public static final int PNG_COLOR_GRAY = 0;
    public static final int PNG_COLOR_RGB = 2;
    public static final int PNG_COLOR_PALETTE = 3;
    public static final int PNG_COLOR_GRAY_ALPHA = 4;
    public static final int PNG_COLOR_RGB_ALPHA = 6;
    
    /**
     * See {@link javax.imageio.metadata.IIOMetadata IIOMetadata}.
     *
     */
    private static final String METADATA_FORMAT_NAME = "javax_imageio_png_1.0";

    /** Names of the IHDR color types. */
    public final static String[] IHDR_colorTypeNames =
        new String[] {"Grayscale", null, "RGB", "Palette", "GrayAlpha", null, "RGBAlpha"};

    /**
     * The default of 32 makes createImage pass the input image through unchanged and writes RGBA,
     * so any alpha channel is kept.
     */
    private int bitDepth = 32;
    private int transparentColor;
    private boolean transparencySet = false;
    
    public PngEncoder() {

        super();
        
        writerFormatStr = "png";
    }

    /**
     * Builds native PNG metadata whose IHDR matches getBitDepth(), and adds a tRNS chunk when a
     * transparent color is set and the color type has no alpha channel.
     */
    protected IIOMetadata createIIOMetaData() throws IOException {

        IIOMetadata meta = super.createIIOMetaData(true);
        IIOMetadataNode metaDataNode =
            (IIOMetadataNode)meta.getAsTree(METADATA_FORMAT_NAME);

        // Search for IHDR node:
        NodeList ihdrNodeList = metaDataNode.getElementsByTagName("IHDR");
        IIOMetadataNode IHDR = null;
        // Reuses the first IHDR node if the writer's default tree already has one, so the
        // attributes below overwrite it rather than adding a second IHDR.
        if ((ihdrNodeList == null)
            || (ihdrNodeList.getLength() == 0)) {
            IHDR = new IIOMetadataNode("IHDR");
            metaDataNode.appendChild(IHDR);
        } else {
            IHDR = (IIOMetadataNode)ihdrNodeList.item(0);
        }

        // IHDR bitDepth counts bits per sample, not per pixel: 24 is 3 samples of 8 and 32 is 4
        // samples of 8, so both become 8. This local shadows the field.
        int bitDepth = getBitDepth();
        if(bitDepth == 24) {
            bitDepth = 8;
        }
        if(bitDepth == 32) {
            bitDepth = 8;
        }

        IHDR.setAttribute("bitDepth", Integer.toString(bitDepth));
        IHDR.setAttribute("filterMethod", "adaptive");
        IHDR.setAttribute("compressionMethod", "deflate");

        IHDR.setAttribute("width", Integer.toString(getImage().getWidth()));
        IHDR.setAttribute("height", Integer.toString(getImage().getHeight()));

        // Set color type:
        int PNG_colorType = PNG_COLOR_RGB;
        // Depths 1 to 8 use the fixed palette (type 3), 24 is RGB (type 2) and anything else,
        // which means 32, is RGBA (type 6). The value indexes IHDR_colorTypeNames, so only indices
        // with a non-null name may come out of here.
        if (getBitDepth() == 1) {
            PNG_colorType = PNG_COLOR_PALETTE;
        } else {
            if (getBitDepth() <= 8) {
                PNG_colorType = PNG_COLOR_PALETTE;
            } else {
                if (getBitDepth() == 24) {
                    PNG_colorType = PNG_COLOR_RGB;
                } else {
                    PNG_colorType = PNG_COLOR_RGB_ALPHA;
                }
            }
        }
        IHDR.setAttribute("colorType", IHDR_colorTypeNames[PNG_colorType]);

        // RGBA carries per-pixel alpha, so a single transparent color is never written for depth
        // 32.
        if ((PNG_colorType != PNG_COLOR_RGB_ALPHA) && transparencySet) {
        	// Add tRNS:
            IIOMetadataNode tRNS = new IIOMetadataNode("tRNS");
            if (PNG_colorType == PNG_COLOR_RGB) {
                IIOMetadataNode tRNS_RGB = new IIOMetadataNode("tRNS_RGB");
                int red = 0, green = 0, blue = 0;
                // Only the low 24 bits are used and any alpha byte is ignored, e.g. 0x80336699
                // gives red 51, green 102, blue 153.
                red |= (transparentColor & 0xff0000) >> 16;
                green |= (transparentColor & 0xff00) >> 8;
                blue |= (transparentColor & 0xff);
                tRNS_RGB.setAttribute("red", Integer.toString(red));
                tRNS_RGB.setAttribute("green", Integer.toString(green));
                tRNS_RGB.setAttribute("blue", Integer.toString(blue));
                tRNS.appendChild(tRNS_RGB);
            } else if (PNG_colorType == PNG_COLOR_PALETTE) {
                IIOMetadataNode tRNS_Palette = new IIOMetadataNode("tRNS_Palette");
                // Is -1 when the color is not exactly one of the palette entries. Nothing is added
                // then, and tRNS stays empty.
                int index = findTransparentPaletteIndex();
                if ((index >= 0) && (index <= 255)) {
                	// Add tRNS_indexed, with the entries before it opaque:
                    for (int i = 0; i <= index; i++) {
                        IIOMetadataNode tRNS_colorTableIndex =
                            new IIOMetadataNode("tRNS_PaletteEntry");
                        tRNS_colorTableIndex.setAttribute("index", Integer.toString(i));
                        tRNS_colorTableIndex.setAttribute("alpha", Integer.toString(i == index ? 0 : 255));
                        tRNS_Palette.appendChild(tRNS_colorTableIndex);
                    }
                    tRNS.appendChild(tRNS_Palette);
                }
            }
            // Keeps an empty tRNS out of the file when no palette entry matched.
            if (tRNS.hasChildNodes()) {
                metaDataNode.appendChild(tRNS);
            }
        }

        IHDR.setAttribute("interlaceMethod", "none");

        // The attributes set above reach meta only through this call.
        meta.setFromTree(METADATA_FORMAT_NAME, metaDataNode);

        return meta;
    }

	/**
	 * Depth 32 returns the input unchanged. Depth 24 redraws it into TYPE_INT_RGB, dropping alpha.
	 * Depths up to 8 redraw it into an indexed image, so every pixel ends up as one of the fixed
	 * palette colors.
	 */
	protected BufferedImage createImage(final BufferedImage bi) {

		if (getBitDepth() > 24) {
			return bi;
		}

		BufferedImage nbi;
		if (getBitDepth() <= 8) {
			final byte[][] colorTable = buildPalette();
			// The palette has 1 << depth entries, e.g. 16 for depth 4, matching the array lengths
			// from buildPalette.
			IndexColorModel colorModel = new IndexColorModel(getBitDepth(), 1 << getBitDepth(),
					colorTable[0], colorTable[1], colorTable[2]);
			// TYPE_BYTE_BINARY packs 1, 2 or 4 bits per pixel and accepts palettes of 2, 4 or 16
			// entries. Depth 8 needs TYPE_BYTE_INDEXED.
			if(getBitDepth() <= 4) {
				nbi = new BufferedImage(bi.getWidth(), bi.getHeight(),
						BufferedImage.TYPE_BYTE_BINARY, colorModel);
			} else {
				nbi = new BufferedImage(bi.getWidth(), bi.getHeight(),
						BufferedImage.TYPE_BYTE_INDEXED, colorModel);
			}
		} else {
			nbi = new BufferedImage(bi.getWidth(), bi.getHeight(),
					BufferedImage.TYPE_INT_RGB);
		}

		nbi.getGraphics().drawImage(bi, 0, 0, null);

		return nbi;
	}

    /**
     * Returns the color depth of the exported image.
     * See method {@link #setBitDepth(int) setBitDepth()}.
     * @return the color depth of the exported image.
     * 
     */
    public int getBitDepth() {

        return bitDepth;
    }

    /**
     * Set the color depth of the exported image.
     * @param d the color depth of the exported image: 1, 2, 4, 8, 24, 32.
     * @throws IllegalArgumentException if <tt>d</tt> is not a valid color depth.
     * 
     * If 8-bit pixel encoding is used, a predefined color table of
     * 8 red, 6 green and 5 blue levels will be exported.
     * Default color depth is 32.
     */
    public void setBitDepth(final int d) {

        if ((d != 1) && (d != 2) && (d != 4) && (d != 8) && (d != 24) && (d != 32)) {
            throw new IllegalArgumentException(
                    "Bad color depth value given for PNG export. Valid values are: 1, 2, 4, 8, 24, 32");
        }

        bitDepth = d;
    }

    /** Returns the transparent color. If transparent color has not yet been set with
     * {@link #setTransparentColor(int) setTransparentColor()}, or was removed with
     * {@link #removeTransparentColor() removeTransparentColor()}, then
     * {@link IllegalStateException} will be thrown.
     * @return the transparent color.
     */
    public int getTransparentColor() {

    	if(!transparencySet) {
    		throw new IllegalStateException("Transparent color has not been set yet, or " +
    				"was deleted since it has been set.");
    	}
        return transparentColor;
    }

    /**
     * Sets the transparent color which occurs in the export image.
     *
     * Only those pixels will be transparent, which have exactly this color.
     * The transparent color is not written for 32-bit color depth.
     * If color depth is 1, then transparency is not supported and the call is ignored.
     * The color depth is set with
     * method {@link #setBitDepth(int) setBitDepth()}.
     *
     * @param color the transparent color.
     */
    public void setTransparentColor(final int color) {

    	// The depth is checked at call time, so setBitDepth should be called before this.
    	if(getBitDepth() == 1) {
    		System.err.println("With color depth 1 the transparency is not supported.");
    		return;
    	}
        transparentColor = color;
        transparencySet = true;
    }

    /**
     * Makes a non-transparent color from the exported image. See method
     * {@link #setTransparentColor(int) setTransparentColor()}, and
     * {@link #getTransparentColor() getTransparentColor()}.
     *
     */
    public void removeTransparentColor() {

        transparencySet = false;
    }

    /**
     * Returns the first palette index whose red, green and blue all equal the transparent color,
     * or -1 if none match. Used only on the palette path, since buildPalette returns null above
     * depth 8.
     */
    private int findTransparentPaletteIndex() {

        final byte[][] colorTable = buildPalette();

		for (int i = 0; i < (1 << getBitDepth()); i++) {
			// The channels are cast to byte because palette bytes are signed. Without the cast,
			// 0xff (255) would never equal the stored value -1.
			if (colorTable[0][i] == (byte) ((transparentColor & 0xff0000) >> 16)) {
				if (colorTable[1][i] == (byte) ((transparentColor & 0xff00) >> 8)) {
					if (colorTable[2][i] == (byte) (transparentColor & 0xff)) {
						return i;
					}
				}
			}
		}

		return -1;
	}

    // Color tables:
    /** Returns the red, green and blue palette arrays, or <tt>null</tt> for depths above 8. */
    private byte[][] buildPalette() {

        byte[][] colorTable;
        if (getBitDepth() > 8) {
            colorTable = null;
        } else {
            // The arrays start zero-filled, so any entry no case assigns stays black.
            final byte[] reds = new byte[1 << getBitDepth()];
            final byte[] greens = new byte[1 << getBitDepth()];
            final byte[] blues = new byte[1 << getBitDepth()];
    
            // Each case falls through, so the lower indices get the fixed colors:
            switch (getBitDepth()) {

                case (8): {
                    final byte[] redLevels = {(byte)0x00, (byte)0x22, (byte)0x44, (byte)0x66,
                                              (byte)0x88, (byte)0xaa, (byte)0xcc, (byte)0xff};
                    final byte[] greenLevels = {(byte)0x00, (byte)0x33, (byte)0x66,
                                                (byte)0x99, (byte)0xcc, (byte)0xff};
                    final byte[] blueLevels = {(byte)0x00, (byte)0x44, (byte)0x77,
                                               (byte)0xaa, (byte)0xff};
                    // The 8 x 6 x 5 = 240 level combinations fill indices 255 down to 16, so black
                    // lands at 255 and white at 16. The 16-color set from case 4 then fills 0 to
                    // 15.
                    int i = 255;
                    for (int j = 0; j < redLevels.length; j++) {
                        for (int k = 0; k < greenLevels.length; k++) {
                            for (int l = 0; l < blueLevels.length; l++) {
                                reds[i] = redLevels[j];
                                greens[i] = greenLevels[k];
                                blues[i] = blueLevels[l];
                                i--;
                            }
                        }
                    }
                }
                case (4):
                    reds[15] = (byte)0x80;
                    blues[15] = (byte)0x00;
                    greens[15] = (byte)0x00;
                    blues[14] = (byte)0x00;
                    reds[14] = (byte)0x00;
                    greens[14] = (byte)0x80;
                    greens[13] = (byte)0x80;
                    reds[13] = (byte)0x80;
                    blues[13] = (byte)0x00;
                    greens[12] = (byte)0x00;
                    reds[12] = (byte)0x00;
                    blues[12] = (byte)0x80;
                    blues[11] = (byte)0x80;
                    reds[11] = (byte)0x80;
                    greens[11] = (byte)0x00;
                    reds[10] = (byte)0x00;
                    blues[10] = (byte)0x80;
                    greens[10] = (byte)0x80;
                    greens[9] = (byte)0x00;
                    reds[9] = (byte)0x00;
                    blues[9] = (byte)0xff;
                    reds[8] = (byte)0xff;
                    blues[8] = (byte)0x00;
                    greens[8] = (byte)0x00;
                    reds[7] = (byte)0x00;
                    blues[7] = (byte)0xff;
                    greens[7] = (byte)0xff;
                    blues[6] = (byte)0xff;
                    reds[6] = (byte)0xff;
                    greens[6] = (byte)0x00;
                    blues[5] = (byte)0x00;
                    reds[5] = (byte)0x00;
                    greens[5] = (byte)0xff;
                    greens[4] = (byte)0xff;
                    reds[4] = (byte)0xff;
                    blues[4] = (byte)0x00;
                case (2):
                    blues[3] = (byte)0x80;
                    greens[3] = (byte)0x80;
                    reds[3] = (byte)0x80;
                    blues[2] = (byte)0xc0;
                    greens[2] = (byte)0xc0;
                    reds[2] = (byte)0xc0;
                // Index 0 is black and index 1 is white at every depth, and these are the only two
                // colors at depth 1.
                case (1):
                    blues[1] = (byte)0xff;
                    greens[1] = (byte)0xff;
                    reds[1] = (byte)0xff;
                    blues[0] = (byte)0x00;
                    greens[0] = (byte)0x00;
                    reds[0] = (byte)0x00;
                    break;
                default:
                    break;
            }

            colorTable = new byte[][] {reds, greens, blues};
        }

        return colorTable;
    }
}
