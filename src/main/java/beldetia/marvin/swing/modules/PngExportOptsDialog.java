/*
 * Supplies the PNG-specific part of an image export options dialog: extra option panels, and the
 * exporter built from the chosen settings. The user's bit-depth choice is kept as a string in
 * selectedBitDepth, which the combo box listener updates and which is forced to "32" whenever
 * alpha encoding is on. createExportModule later turns that string into the PngExport's bits per
 * pixel, along with the inherited save-source flag. The combo box exists only after the color
 * depth panel is built, so setAlpha depends on addPanels having run first.
 */
package beldetia.marvin.swing.modules;

import beldetia.marvin.io.image.exporter.PngExport;

import java.awt.Container;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ItemEvent;

import javax.swing.BorderFactory;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class PngExportOptsDialog extends ImageExportOptsDialog {
	
	private static final long serialVersionUID = 1L;

	private JComboBox bitDepthBox;
    
    /**
     * Choices offered in the combo box; selectedBitDepth takes its values from these entries, so
     * createExportModule always converts a numeric string.
     */
    private static final String[] BIT_DEPTHS = {"1",
                                                "2",
                                                "4",
                                                "8",
                                                "24",
                                                "32"};
 
    
    private String selectedBitDepth = "32";

    
    protected Object createExportModule() {
        PngExport pngWriter = new PngExport();
        // Converts the stored string to a number, e.g. "24" becomes 24.
        pngWriter.bitsPerPixel = Integer.valueOf(selectedBitDepth);
        pngWriter.saveSource = saveSource;
        return pngWriter;
    }

    
    protected void addPanels(GridBagLayout l, GridBagConstraints c, JDialog dialog) {
        // GridBagLayout copies the constraints on each setConstraints call, so c can be changed
        // and reused for the next panel.
        c.gridy++;
        c.anchor = GridBagConstraints.NORTHWEST;
        l.setConstraints(addSaveSourcePanel(dialog), c);
        c.gridy++;
        c.anchor = GridBagConstraints.NORTHWEST;
        // A width of 1, followed by the gridx increment, puts the color depth and alpha panels
        // side by side on one row.
        c.gridwidth = 1;
        l.setConstraints(createColorDepthPanel(dialog), c);
        c.gridx++;
        l.setConstraints(addAlphaPanel(dialog), c);
    }
    
    protected boolean isAlphaSupported() {
        return true;
    }
    
    private JPanel createColorDepthPanel(JDialog dialog) {
        JPanel colorDepthPanel;
        Container cp = dialog.getContentPane();
        cp.add(colorDepthPanel = new JPanel());
        colorDepthPanel.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createTitledBorder("Color Depth"),
                                                                     BorderFactory.createEmptyBorder(0, 5, 5, 5)));
        GridBagLayout gl;
        colorDepthPanel.setLayout(gl = new GridBagLayout());
        {
            JLabel label;
            colorDepthPanel.add(label = new JLabel("Bitrate:"));
            GridBagConstraints gc = new GridBagConstraints();
            gc.gridx = 0;
            gc.gridy = 0;
            gc.insets.right = 10;
            gl.setConstraints(label, gc);
            colorDepthPanel.add(bitDepthBox = new JComboBox(BIT_DEPTHS));
            // The selection is set before the listener is registered, so the initial value does
            // not reach itemStateChanged.
            bitDepthBox.setSelectedItem(selectedBitDepth);
            bitDepthBox.addItemListener(this);
        }
        return colorDepthPanel;
    }
    
    @Override
    public void itemStateChanged(ItemEvent e) {
        // The superclass handles its own controls first; this class only reacts to the bit depth
        // box.
        super.itemStateChanged(e);
        if (e.getSource() == bitDepthBox) {
            selectedBitDepth = bitDepthBox.getSelectedItem().toString();
        }
    }

    @Override
    protected void setAlpha() {
        super.setAlpha();
        // an alpha channel is only exported with 32 bits per pixel
        if (encodeAlpha) {
            bitDepthBox.setSelectedItem("32");
            bitDepthBox.setEnabled(false);
            // createExportModule reads this string rather than the box, so it must be kept in step
            // with the forced selection.
            selectedBitDepth = "32";
        } else {
            bitDepthBox.setEnabled(true);
        }
    }
}
