/*
 * Builds the PNG export dialog by stacking panels from the inherited ImageExportDialog builders in
 * one 350-pixel column, with a PNG-only row that pairs a color-depth combo box with the
 * transparency panel.
 */
package beldetia.marvin.common.swing.modules.image.io.export;

import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;

import java.awt.Window;

import javax.swing.BorderFactory;
import javax.swing.JPanel;

/**
 * Png specific image exporter
 * 
 */
public class PngExportDialog extends ImageExportDialog {

    /**
     * serialVersionUID
     */
    private static final long serialVersionUID = 7614466443379871045L;

    /**
     * Constructor
     * 
     * @param parentFrame parent frame
     */
    public PngExportDialog(Window parentFrame) {
        super(parentFrame);

        setTitle("Export as PNG image");

        // One 350px column with four fixed-height rows; each add below fills rows 1 to 4 in order,
        // so a new panel needs its own row spec here.
        setLayout(new FormLayout("350px", "120px, 60px, 150px, 40px"));
        CellConstraints cc = new CellConstraints(1, 4);

        add(createSizePanel(), cc.xy(1, 1));
        add(createSaveSourcePanel(), cc.xy(1, 2));
        add(createBitrateAndTransparentPanel(), cc.xy(1, 3));
        add(createSaveOptionPanel(), cc.xy(1, 4));
        positionDialog();
    }
    
    protected JPanel createBitrateAndTransparentPanel() {
        // The middle 40px column stays empty and may grow, pushing the right-aligned transparency
        // panel away from the bitrate panel; the single 150px row matches dialog row 3.
        JPanel panel = new JPanel(new FormLayout("left:120px, 40px:grow(0.5), right:170px",
                                                 "top:150px"));
        CellConstraints cc = new CellConstraints(3, 1);
        panel.add(createBitratePanel(), cc.xy(1, 1));
        panel.add(createTransparentPanel(), cc.xy(3, 1));
        return panel;
    }

    protected JPanel createBitratePanel() {
        JPanel panel = new JPanel(new FormLayout("100px", "20px"));
        panel.setBorder(BorderFactory.createTitledBorder("Color depth"));
        CellConstraints cc = new CellConstraints(1, 1);
        // The combo box is an inherited field, and a Swing component has only one parent, so
        // adding it here takes it out of any container it was in before.
        panel.add(bitratesComboBox, cc.xy(1, 1));
        return panel;
    }
}
