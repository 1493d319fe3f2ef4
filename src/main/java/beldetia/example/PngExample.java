/*
 * Converts the molfile named by the first argument into a Molecule and exports it as a PNG to the
 * second path, then reads the molecule back from that PNG and prints what it found. With
 * --opts-dialog, the module that the dialog returns converts the molecule and its bytes are
 * written directly. Otherwise an options string, from the third argument or from PngExportDialog,
 * goes in the "exportOptions" property and PngExport opens and writes the file. A
 * MolExportException ends the run before the read-back.
 */
package beldetia.example;

import beldetia.marvin.common.swing.modules.image.io.export.PngExportDialog;
import beldetia.marvin.io.MolExportException;
import beldetia.marvin.io.image.exporter.ImageExport;
import beldetia.marvin.io.image.exporter.PngExport;
import beldetia.marvin.io.image.importer.PngImport;
import beldetia.marvin.swing.modules.PngExportOptsDialog;
import beldetia.struc.MPropertyContainer;
import beldetia.struc.Molecule;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * Exports a molfile as a PNG image, then reads the molecule back out of the image.
 * Usage: PngExample molfile pngfile [options | --dialog | --opts-dialog]
 * where options are the export options, such as "b8,w300,h200"; --dialog and --opts-dialog
 * take them from the user in PngExportDialog or PngExportOptsDialog.
 */
public class PngExample {

    public static void main(String[] args) throws Exception {

        Molecule mol = new Molecule(Files.readString(Paths.get(args[0])));
        Path png = Paths.get(args[1]);
        // With no third argument the options are empty, so ImageExport.open parses nothing and the
        // image keeps its 400 by 300 default size.
        String options = (args.length > 2) ? args[2] : "";
        try {
            if (options.equals("--opts-dialog")) {
                ImageExport export = new PngExportOptsDialog().showDialog(null);
                // A null module is taken as Cancel, and nothing is written.
                if (export == null) {
                    System.out.println("Cancelled.");
                    return;
                }
                // The convert result is written as is, so this relies on it being the encoded PNG
                // bytes, the same cast that ImageExport.write makes.
                Files.write(png, (byte[])export.convert(mol));
            } else {
                if (options.equals("--dialog")) {
                    PngExportDialog dialog = new PngExportDialog(null);
                    dialog.setVisible(true);
                    options = dialog.getExportOptions();
                    // A null options string, after Cancel or closing the dialog, ends the run
                    // without exporting.
                    if (options == null) {
                        System.out.println("Cancelled.");
                        return;
                    }
                }
                System.out.println("Export options: " + options);
                MPropertyContainer displayOptions = new MPropertyContainer();
                displayOptions.setProperty("exportOptions", options);
                PngExport export = new PngExport();
                export.open(png.toString(), displayOptions);
                export.write(mol);
            }
        } catch (MolExportException ex) {
            // Invalid options or a failed write land here; returning skips reading back a file
            // that may not exist.
            System.out.println(ex.getMessage());
            return;
        }

        try (InputStream in = Files.newInputStream(png)) {
            Molecule read = new PngImport().readMol(in);
            // A null molecule means the PNG carried no molecule source, as after the nosource
            // option.
            System.out.println((read == null) ? png + " holds no molecule source."
                    : png + " holds " + read.getAtomCount() + " atoms; source:\n" + read.getSource());
        }
    }
}
