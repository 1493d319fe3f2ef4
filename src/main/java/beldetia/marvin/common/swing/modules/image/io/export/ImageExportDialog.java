package beldetia.marvin.common.swing.modules.image.io.export;

import beldetia.marvin.io.image.exporter.ImageExport;

import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;

import java.awt.FlowLayout;
import java.awt.Window;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * Base of the image export dialogs: a modal dialog whose controls give the export options String
 * of the image export modules, such as "w300,h200,b8,transbg,nosource".
 * 
 */
public abstract class ImageExportDialog extends JDialog {

    private static final long serialVersionUID = 1L;

    /** Color depths of the image, 32 selected. */
    protected JComboBox bitratesComboBox = new JComboBox(new String[] {"1", "2", "4", "8", "24", "32"});

    private final JTextField widthField = new JTextField(Integer.toString(ImageExport.DEFAULT_WIDTH), 6);
    private final JTextField heightField = new JTextField(Integer.toString(ImageExport.DEFAULT_HEIGHT), 6);
    private final JCheckBox saveSourceBox = new JCheckBox("Save molecule source in image", true);
    private final JCheckBox transparentBox = new JCheckBox("Transparent");
    /**
     * Stays null until Save, so Cancel and closing the window give the same result.
     */
    private String exportOptions;

    /**
     * Constructor
     * 
     * @param owner the window that the dialog is shown over
     */
    public ImageExportDialog(Window owner) {
        // Application-modal, so setVisible(true) blocks its caller until the dialog is disposed.
        super(owner, ModalityType.APPLICATION_MODAL);
        // Closing disposes the dialog without setting exportOptions, just as Cancel does.
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);
        bitratesComboBox.setSelectedItem("32");
    }

    /**
     * Returns the export options chosen, for the property "exportOptions" of the export module.
     * 
     * @return the options after Save; <tt>null</tt> after Cancel or closing the dialog
     */
    public String getExportOptions() {
        return exportOptions;
    }

    /**
     * Two rows of label and field, 5 pixels apart.
     */
    protected JPanel createSizePanel() {
        JPanel panel = new JPanel(new FormLayout("right:pref, 10px, pref", "pref, 5px, pref"));
        panel.setBorder(BorderFactory.createTitledBorder("Size"));
        CellConstraints cc = new CellConstraints();
        panel.add(new JLabel("Width (pixels):"), cc.xy(1, 1));
        panel.add(widthField, cc.xy(3, 1));
        panel.add(new JLabel("Height (pixels):"), cc.xy(1, 3));
        panel.add(heightField, cc.xy(3, 3));
        return panel;
    }

    protected JPanel createSaveSourcePanel() {
        return createTitledPanel("Source", saveSourceBox);
    }

    protected JPanel createTransparentPanel() {
        return createTitledPanel("Background", transparentBox);
    }

    protected JPanel createSaveOptionPanel() {
        JPanel panel = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        JButton save = new JButton("Save");
        save.addActionListener(e -> {
            // The fields are trimmed but not checked here. A width that is not digits is refused
            // only when the export module parses the options. For example, width 300, height 200,
            // depth 8, transparent and source kept give "w300,h200,b8,transbg".
            exportOptions = "w" + widthField.getText().trim() + ",h" + heightField.getText().trim()
                    + ",b" + bitratesComboBox.getSelectedItem()
                    + (transparentBox.isSelected() ? ",transbg" : "")
                    + (saveSourceBox.isSelected() ? "" : ",nosource");
            // The options are set before dispose, so a caller blocked in setVisible already sees
            // them when it resumes.
            dispose();
        });
        JButton cancel = new JButton("Cancel");
        cancel.addActionListener(e -> dispose());
        panel.add(save);
        panel.add(cancel);
        return panel;
    }

    /** Sizes the dialog to its panels and centres it on its owner. */
    protected void positionDialog() {
        pack();
        setLocationRelativeTo(getOwner());
    }

    private static JPanel createTitledPanel(String title, JCheckBox box) {
        JPanel panel = new JPanel(new FlowLayout(FlowLayout.LEFT));
        panel.setBorder(BorderFactory.createTitledBorder(title));
        panel.add(box);
        return panel;
    }
}
