package com.sonyericsson.sdkme.tools;

import java.awt.Desktop;
import java.io.File;

import javax.swing.JOptionPane;

/**
 * The editor opens desktop editors for editing text.
 */
public class NativeFileEditor {
    /**
     * Edits the specified file.
     * 
     * @param args
     *            the file, or an error title followed by the file
     * @see NativeFileEditor#editFile(String, File)
     */
    public static void main(String[] args) {
        File file;
        // With one argument it is the file and the error title is null. With two, the title comes
        // first and then the file.
        switch (args.length) {
        case 0:
            throw new IllegalArgumentException("No file specified");
        case 1:
            file = new File(args[0]);
            editFile(null, file);
            return;
        case 2:
            file = new File(args[1]);
            editFile(args[0], file);
            return;
        default:
            System.out.println("Usage: " + args[0] + " < file>");
            break;
        }
    }

    /**
     * Edits the specified file.
     * 
     * @param errorTitle
     *            The title for any error message.
     * @param file
     */
    public static void editFile(String errorTitle, File file) {
        Desktop desktop = Desktop.getDesktop();
        try {
            // Relative names are resolved against the working directory. Any exception here is
            // shown in an error dialog instead of being thrown.
            desktop.edit(file.getCanonicalFile());
        } catch (Exception ex) {
            JOptionPane.showMessageDialog(null, "Error when editing " + file, errorTitle,
                    JOptionPane.ERROR_MESSAGE);
        }
    }
}
