package com.brivaro.pos.util;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

import javax.swing.JFileChooser;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

/**
 * A browse button's action: lets the user pick a file or folder, starting
 * at the path already in the field, and writes the chosen path into it.
 */
public class DirectoryEvent implements ActionListener {

    private final JTextField field;

    public DirectoryEvent(JTextField field) {
        this.field = field;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        String current = field.getText().trim();
        JFileChooser chooser = new JFileChooser();
        chooser.setFileSelectionMode(JFileChooser.FILES_AND_DIRECTORIES);
        if (!current.isEmpty()) {
            File f = new File(current);
            if (f.isDirectory()) {
                chooser.setCurrentDirectory(f);
            } else {
                chooser.setSelectedFile(f);
            }
        }
        if (chooser.showOpenDialog(SwingUtilities.getWindowAncestor(field)) == JFileChooser.APPROVE_OPTION) {
            field.setText(chooser.getSelectedFile().getAbsolutePath());
        }
    }
}
