package beldetia.marvin.io.image.exporter;

import beldetia.marvin.io.MolExportException;
import beldetia.struc.MPropertyContainer;
import beldetia.struc.Molecule;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * Base class of the image export modules. It draws the molecule plainly: bonds as black lines and
 * the symbols of the atoms other than carbon as text, scaled to fit the image.
 * Options that can be passed in the export options String (property "exportOptions"), comma-separated:
 * <ul>
 * <li>"<em>w<pixels></em>", "<em>h<pixels></em>": width and height of the image.
 * <li>"<i>transbg</i>": transparent background.
 * </ul>
 *
 */
public abstract class ImageExport {

    public static final int DEFAULT_WIDTH = 400;
    public static final int DEFAULT_HEIGHT = 300;

    /** Border around the drawing, and the largest scale in pixels per molfile unit. */
    private static final int MARGIN = 20;
    /**
     * Caps the scale so that a small molecule is not blown up to fill the image.
     */
    private static final double MAX_SCALE = 60;

    /** Whether the molecule source is written into the image. */
    public boolean saveSource = true;

    private String outputFile;
    private int width = DEFAULT_WIDTH;
    private int height = DEFAULT_HEIGHT;
    private boolean alphaChannelEnabled = false;
    private String molSource;

    /**
     * Remembers the output file and reads the export options from the property "exportOptions"
     * of <em>displayOptions</em>.
     * @param outputFile the file that {@link #write(Molecule)} writes, may be <tt>null</tt>.
     * @param displayOptions may be <tt>null</tt>.
     * @return <tt>null</tt>: an image has no header.
     * @throws MolExportException if an option is invalid.
     */
    public Object open(String outputFile, MPropertyContainer displayOptions) throws MolExportException {

        this.outputFile = outputFile;
        String options = (displayOptions == null) ? null : displayOptions.getProperty("exportOptions");
        if (options != null) {
            try {
                for (int pos = 0; pos < options.length(); ) {
                    // Commas are skipped. An option this class does not know returns pos, so the
                    // loop steps one character, and a subclass can claim it in its own
                    // parseOption. For example, "xw300" skips 'x' and then reads width 300.
                    pos = (options.charAt(pos) == ',') ? pos + 1 : Math.max(parseOption(options, pos), pos + 1);
                }
            } catch (IllegalArgumentException ex) {
                // The message names the whole options string.
                throw new MolExportException(ex.getMessage(), ex);
            }
        }
        return null;
    }

    /**
     * Reads the option at <em>pos</em>.
     * @return the position after the option, or <tt>pos</tt> if the option is not known here.
     * @throws IllegalArgumentException if the option is invalid.
     */
    protected int parseOption(String options, int pos) throws IllegalArgumentException {

        char c = options.charAt(pos);
        if ((c == 'w') || (c == 'h')) {
            // With no digits after the letter, e is pos + 1 and the empty number is refused by
            // readLong, as for "wx".
            int e = findEndInt(options, pos + 1);
            int value = (int)readLong(options, pos + 1, e, 10, (c == 'w') ? "Width" : "Height");
            if (c == 'w') {
                width = value;
            } else {
                height = value;
            }
            return e;
        }
        if (options.startsWith("transbg", pos)) {
            alphaChannelEnabled = true;
            return pos + "transbg".length();
        }
        return pos;
    }

    /** Returns the position after the digits that begin at <em>pos</em>. */
    protected int findEndInt(String s, int pos) {

        while ((pos < s.length()) && Character.isDigit(s.charAt(pos))) {
            pos++;
        }
        return pos;
    }

    /**
     * Reads the number between <em>start</em> and <em>end</em>.
     * @param name the option's name, for the error message.
     * @throws IllegalArgumentException if there is no number.
     */
    protected long readLong(String s, int start, int end, int radix, String name) {

        try {
            // Long.parseLong throws NumberFormatException on an empty substring, so a missing
            // number is refused too.
            return Long.parseLong(s.substring(start, end), radix);
        } catch (NumberFormatException ex) {
            throw new IllegalArgumentException("Invalid " + name + " option \"" + s + "\": number expected at position "
                    + start, ex);
        }
    }

    /**
     * Draws the molecule into an image.
     * @return the image, a {@link BufferedImage}.
     */
    public Object convert(Molecule mol) throws MolExportException {

        molSource = mol.getSource();
        // Always ARGB, so that a transparent background can be kept.
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = image.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setBackground(alphaChannelEnabled ? new Color(0, 0, 0, 0) : Color.WHITE);
        // clearRect fills with the background colour, not with the current colour.
        g.clearRect(0, 0, width, height);

        // With no atoms the bounds stay at their extremes, the spans fall back to 1 below, and
        // nothing is drawn.
        double minX = Double.MAX_VALUE, maxX = -Double.MAX_VALUE, minY = Double.MAX_VALUE, maxY = -Double.MAX_VALUE;
        for (int i = 0; i < mol.getAtomCount(); i++) {
            minX = Math.min(minX, mol.getAtomX(i));
            maxX = Math.max(maxX, mol.getAtomX(i));
            minY = Math.min(minY, mol.getAtomY(i));
            maxY = Math.max(maxY, mol.getAtomY(i));
        }
        // Spans under 1 count as 1, so a single atom or a straight line does not divide by zero.
        // For example, at 400 by 300 pixels with spans 10 and 4: min(360/10, 260/4) = 36; with
        // spans 3 and 2 the result is capped at 60.
        double scale = Math.min(MAX_SCALE, Math.min((width - 2 * MARGIN) / Math.max(maxX - minX, 1),
                                                    (height - 2 * MARGIN) / Math.max(maxY - minY, 1)));
        int[] px = new int[mol.getAtomCount()];
        int[] py = new int[mol.getAtomCount()];
        for (int i = 0; i < mol.getAtomCount(); i++) {
            px[i] = (int)Math.round(width / 2.0 + (mol.getAtomX(i) - (minX + maxX) / 2) * scale);
            // Subtracted because molfile y grows upward and image y grows downward.
            py[i] = (int)Math.round(height / 2.0 - (mol.getAtomY(i) - (minY + maxY) / 2) * scale);
        }

        g.setColor(Color.BLACK);
        for (int i = 0; i < mol.getBondCount(); i++) {
            int[] b = mol.getBond(i);
            g.drawLine(px[b[0]], py[b[0]], px[b[1]], py[b[1]]);
        }
        // The font size is half the scale, at least 10: scale 36 gives 18.
        g.setFont(new Font(Font.SANS_SERIF, Font.PLAIN, (int)Math.max(10, scale / 2)));
        FontMetrics fm = g.getFontMetrics();
        for (int i = 0; i < mol.getAtomCount(); i++) {
            String symbol = mol.getAtomSymbol(i);
            // Carbon atoms are left unlabelled.
            if (!symbol.equals("C")) {
                int w = fm.stringWidth(symbol);
                // Clears a box behind the label so that bonds do not show through it. On a
                // transparent background the box is transparent too.
                g.clearRect(px[i] - w / 2 - 1, py[i] - fm.getAscent() / 2, w + 2, fm.getAscent());
                g.drawString(symbol, px[i] - w / 2, py[i] + fm.getAscent() / 2 - fm.getDescent() / 2);
            }
        }
        g.dispose();
        return image;
    }

    /**
     * Exports the molecule with the subclass's {@link #convert(Molecule)} into the output file given to
     * {@link #open(String, MPropertyContainer)}.
     */
    public void write(Molecule mol) throws MolExportException {

        try {
            // The cast requires the subclass's convert to return the encoded bytes, and outputFile
            // must have been set by open.
            Files.write(Paths.get(outputFile), (byte[])convert(mol));
        } catch (IOException ex) {
            throw new MolExportException("Cannot write " + outputFile + ": " + ex.getMessage(), ex);
        }
    }

    /** Returns the source of the molecule last converted, or <tt>null</tt>. */
    public String getMolSource() {

        return molSource;
    }

    /** Returns whether the image has a transparent background. */
    public boolean isAlphaChannelEnabled() {

        return alphaChannelEnabled;
    }

    public void setAlphaChannelEnabled(boolean enabled) {

        alphaChannelEnabled = enabled;
    }
}
