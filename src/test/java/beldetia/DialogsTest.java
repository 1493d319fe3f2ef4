/*
 * Drives the two PNG export dialogs through Swing and checks what they hand back. opened shows a
 * dialog from the event thread and polls until it is visible, find walks the component tree for
 * components of a type, and button picks one of them by its text. The first test fills
 * PngExportDialog, checks the options string it builds and feeds that string to
 * PngExportTest.export. The second checks that ticking the alpha channel in PngExportOptsDialog
 * pins the colour depth, then converts with the module it returns.
 */
package beldetia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import beldetia.marvin.common.swing.modules.image.io.export.PngExportDialog;
import beldetia.marvin.io.image.exporter.ImageExport;
import beldetia.marvin.io.image.exporter.PngExport;
import beldetia.marvin.swing.modules.PngExportOptsDialog;
import beldetia.struc.Molecule;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;
import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.Test;

/** Shows the dialogs (a display is needed: run under xvfb-run) and presses their buttons. */
public class DialogsTest {

    /** Runs <em>open</em> on the event thread and returns the dialog that it shows. */
    static JDialog opened(Runnable open) throws Exception {
        // invokeLater rather than invokeAndWait, because showing a modal dialog blocks its caller
        // until the dialog closes, so waiting here would hang the test.
        SwingUtilities.invokeLater(open);
        // Polls up to 100 times at 100 ms, about 10 seconds, before failing.
        for (int i = 0; i < 100; i++) {
            for (Window w : Window.getWindows()) {
                // Window.getWindows also lists windows already disposed by earlier tests, so only
                // a showing dialog counts.
                if ((w instanceof JDialog) && w.isShowing()) {
                    return (JDialog)w;
                }
            }
            Thread.sleep(100);
        }
        throw new AssertionError("no dialog is shown");
    }

    /**
     * Depth first, each parent before its children, in the order they were added; the tests'
     * get(0) and get(1) indexes depend on this order.
     */
    static <T> List<T> find(Container root, Class<T> type) {
        List<T> found = new ArrayList<>();
        for (Component c : root.getComponents()) {
            if (type.isInstance(c)) {
                found.add(type.cast(c));
            }
            if (c instanceof Container) {
                found.addAll(find((Container)c, type));
            }
        }
        return found;
    }

    static AbstractButton button(Container root, String text) {
        // Throws NoSuchElementException, failing the test, when no button carries the text.
        return find(root, AbstractButton.class).stream().filter(b -> text.equals(b.getText())).findFirst().get();
    }

    @Test
    public void pngExportDialogGivesTheOptionsThatPngExportTakes() throws Exception {
        PngExportDialog dialog = (PngExportDialog)opened(() -> new PngExportDialog(null).setVisible(true));
        SwingUtilities.invokeAndWait(() -> {
            find(dialog, JTextField.class).get(0).setText("120");
            find(dialog, JTextField.class).get(1).setText("90");
            find(dialog, JComboBox.class).get(0).setSelectedItem("8");
            // The source box starts ticked, so this click removes the source and adds ",nosource"
            // to the options.
            button(dialog, "Save molecule source in image").doClick();
            button(dialog, "Save").doClick();
        });
        assertEquals("w120,h90,b8,nosource", dialog.getExportOptions());
        File png = PngExportTest.export(dialog.getExportOptions());
        assertEquals(120, ImageIO.read(png).getWidth());
        assertEquals(90, ImageIO.read(png).getHeight());
        // Depth 8 without transbg is expected as an 8-bit palette, unlike the RGBAlpha header
        // expected in the transbg test.
        assertEquals("8 Palette", PngExportTest.header(png));

        PngExportDialog cancelled = (PngExportDialog)opened(() -> new PngExportDialog(null).setVisible(true));
        SwingUtilities.invokeAndWait(() -> button(cancelled, "Cancel").doClick());
        assertNull(cancelled.getExportOptions());
    }

    @Test
    public void pngExportOptsDialogGivesTheConfiguredPngExport() throws Exception {
        CompletableFuture<ImageExport> result = new CompletableFuture<>();
        // showDialog runs on the event thread and returns only when the dialog closes, so the
        // future carries its result back to the test thread.
        JDialog dialog = opened(() -> result.complete(new PngExportOptsDialog().showDialog(null)));
        JComboBox depth = find(dialog, JComboBox.class).get(0);
        AbstractButton alpha = button(dialog, "Alpha channel");
        // invokeAndWait still gets through while the modal dialog is open, because a modal dialog
        // keeps dispatching events.
        SwingUtilities.invokeAndWait(() -> {
            depth.setSelectedItem("8");
            alpha.doClick();
        });
        // Ticking the alpha box is expected to reset the depth to 32 and lock it, overriding the 8
        // chosen just before.
        assertEquals("32", depth.getSelectedItem());
        assertFalse(depth.isEnabled());
        SwingUtilities.invokeAndWait(alpha::doClick);
        assertTrue(depth.isEnabled());
        // Ticks alpha again after the unticking check, then turns off the source before OK.
        SwingUtilities.invokeAndWait(() -> {
            alpha.doClick();
            button(dialog, "Save molecule source").doClick();
            button(dialog, "OK").doClick();
        });

        PngExport export = (PngExport)result.get(10, TimeUnit.SECONDS);
        assertEquals(32, export.bitsPerPixel);
        assertFalse(export.saveSource);
        assertTrue(export.isAlphaChannelEnabled());
        byte[] png = (byte[])export.convert(new Molecule(PngExportTest.MOLFILE));
        // The top 8 bits of the ARGB pixel are its alpha; 0 at the corner means a transparent
        // background.
        assertEquals(0, ImageIO.read(new ByteArrayInputStream(png)).getRGB(0, 0) >>> 24);
        assertNull(PngExportTest.readMol(new ByteArrayInputStream(png)));
    }
}
