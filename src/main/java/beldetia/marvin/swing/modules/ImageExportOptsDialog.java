package beldetia.marvin.swing.modules;

import beldetia.marvin.io.image.exporter.ImageExport;

import java.awt.Container;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Window;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.WindowConstants;

/**
 * Base of the export options dialogs: opens a modal dialog with the panels that the subclass adds,
 * and gives the export module configured with the user's choices.
 */
public abstract class ImageExportOptsDialog implements ItemListener {

    /** Whether the molecule source is saved in the image. */
    protected boolean saveSource = true;

    /** Whether the image gets an alpha channel (transparent background). */
    protected boolean encodeAlpha = false;

    private JCheckBox saveSourceBox;
    private JCheckBox alphaBox;
    private ImageExport exportModule;

    /**
     * Shows the options dialog and waits until it is closed.
     * @param owner the window that the dialog is shown over, may be <tt>null</tt>.
     * @return the configured export module after OK, <tt>null</tt> after Cancel.
     */
    public ImageExport showDialog(Window owner) {
        JDialog dialog = new JDialog(owner, "Export Options", JDialog.ModalityType.APPLICATION_MODAL);
        dialog.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
        Container cp = dialog.getContentPane();
        GridBagLayout l = new GridBagLayout();
        cp.setLayout(l);
        GridBagConstraints c = new GridBagConstraints();
        // addPanels begins with gridy++; its first row spans both columns.
        c.gridx = 0;
        c.gridy = -1;
        c.gridwidth = 2;
        c.fill = GridBagConstraints.BOTH;
        addPanels(l, c, dialog);

        JPanel buttons = new JPanel();
        JButton ok = new JButton("OK");
        ok.addActionListener(e -> {
            // The module is created only on OK. Alpha is set on it afterwards, so the dialog's
            // choice overrides the module's own setting.
            exportModule = (ImageExport)createExportModule();
            exportModule.setAlphaChannelEnabled(encodeAlpha);
            dialog.dispose();
        });
        JButton cancel = new JButton("Cancel");
        cancel.addActionListener(e -> dialog.dispose());
        buttons.add(ok);
        buttons.add(cancel);
        // The buttons go on the row after the last one that addPanels used, so addPanels must
        // leave c.gridy at its last row.
        cp.add(buttons);
        c.gridx = 0;
        c.gridy++;
        c.gridwidth = 2;
        c.anchor = GridBagConstraints.EAST;
        c.fill = GridBagConstraints.NONE;
        l.setConstraints(buttons, c);

        // Reset so that a cancelled second showing returns null, not the previous module.
        exportModule = null;
        dialog.pack();
        dialog.setLocationRelativeTo(owner);
        // Blocks until OK, Cancel or closing disposes the modal dialog.
        dialog.setVisible(true);
        return exportModule;
    }

    protected JPanel addSaveSourcePanel(JDialog dialog) {
        saveSourceBox = new JCheckBox("Save molecule source", saveSource);
        return addCheckBoxPanel(dialog, "Source", saveSourceBox);
    }

    protected JPanel addAlphaPanel(JDialog dialog) {
        alphaBox = new JCheckBox("Alpha channel", encodeAlpha);
        // The box stays disabled unless the subclass returns true from isAlphaSupported.
        alphaBox.setEnabled(isAlphaSupported());
        return addCheckBoxPanel(dialog, "Alpha", alphaBox);
    }

    protected boolean isAlphaSupported() {
        return false;
    }

    /**
     * addCheckBoxPanel registers this listener on both boxes, so the fields follow the boxes as
     * they change.
     */
    public void itemStateChanged(ItemEvent e) {
        if (e.getSource() == saveSourceBox) {
            saveSource = saveSourceBox.isSelected();
        } else if (e.getSource() == alphaBox) {
            setAlpha();
        }
    }

    /**
     * Runs whenever the alpha box changes; being protected, it can be overridden.
     */
    protected void setAlpha() {
        encodeAlpha = alphaBox.isSelected();
    }

    /** Returns the export module configured with the choices; the alpha choice is set on it afterwards. */
    protected abstract Object createExportModule();

    /** Adds the panels to the dialog's content pane, laid out by <em>l</em> with <em>c</em>. */
    protected abstract void addPanels(GridBagLayout l, GridBagConstraints c, JDialog dialog);

    private JPanel addCheckBoxPanel(JDialog dialog, String title, JCheckBox box) {
        box.addItemListener(this);
        JPanel panel = new JPanel();
        panel.setBorder(BorderFactory.createTitledBorder(title));
        panel.add(box);
        // Added without constraints; addPanels gives the returned panel its constraints through l,
        // as done for the buttons.
        dialog.getContentPane().add(panel);
        return panel;
    }
}
