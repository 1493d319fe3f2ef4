package beldetia.struc;

import java.util.Objects;

/**
 * A molecule read from an MDL molfile (V2000): its atoms, with their symbols and 2D coordinates,
 * and its bonds. The molfile text is kept as the source of the molecule.
 *
 */
public class Molecule {

    private final String source;
    private final String[] symbols;
    private final double[] xs;
    private final double[] ys;
    private final int[][] bonds;

    /**
     * Reads the molecule from a molfile.
     * @param molfile the MDL molfile (V2000) text.
     * @throws IllegalArgumentException if the text is not a molfile.
     */
    public Molecule(String molfile) {

        source = molfile;
        // Accepts both \n and \r\n line ends; split drops trailing empty lines.
        String[] lines = molfile.split("\r?\n");
        // The three header lines are skipped; the counts line is the fourth. n always holds the
        // line being read, for the error message.
        int n = 3; // the counts line
        try {
            // Fixed columns: atoms in columns 1 to 3, bonds in 4 to 6.
            int atomCount = Integer.parseInt(lines[n].substring(0, 3).trim());
            int bondCount = Integer.parseInt(lines[n].substring(3, 6).trim());
            symbols = new String[atomCount];
            xs = new double[atomCount];
            ys = new double[atomCount];
            bonds = new int[bondCount][];
            for (int i = 0; i < atomCount; i++) {
                String line = lines[n = 4 + i];
                // x is in columns 1 to 10, y in 11 to 20, and the symbol is the first word from
                // column 32.
                xs[i] = Double.parseDouble(line.substring(0, 10).trim());
                ys[i] = Double.parseDouble(line.substring(10, 20).trim());
                symbols[i] = line.substring(31).trim().split("\\s+")[0];
            }
            for (int i = 0; i < bondCount; i++) {
                String line = lines[n = 4 + atomCount + i];
                bonds[i] = new int[] {
                    Objects.checkIndex(Integer.parseInt(line.substring(0, 3).trim()) - 1, atomCount),
                    Objects.checkIndex(Integer.parseInt(line.substring(3, 6).trim()) - 1, atomCount)};
            }
        } catch (IndexOutOfBoundsException | NumberFormatException ex) {
            throw new IllegalArgumentException("Not an MDL molfile: line " + (n + 1)
                    + " is missing or malformed (" + ex.getMessage() + ")", ex);
        }
    }

    /** Returns the molfile text that the molecule was read from. */
    public String getSource() {

        return source;
    }

    public int getAtomCount() {

        return symbols.length;
    }

    public String getAtomSymbol(int i) {

        return symbols[i];
    }

    public double getAtomX(int i) {

        return xs[i];
    }

    public double getAtomY(int i) {

        return ys[i];
    }

    public int getBondCount() {

        return bonds.length;
    }

    /** Returns the indices of the two atoms of bond <em>i</em>. */
    public int[] getBond(int i) {

        return bonds[i];
    }
}
