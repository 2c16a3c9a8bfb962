/*
 * Opens a file named on the command line in the platform's associated editor through
 * java.awt.Desktop, and shows an error dialog if that fails.
 */
package com.sonyericsson.sdkme.tools;

import java.awt.Desktop;
import java.io.File;

import javax.swing.JOptionPane;

public class NativeFileEditor {
    public static void main(String[] args) {
        File f;

        // With no arguments this throws. One argument is the file, and two are a dialog title
        // followed by the file. More than two prints a usage line naming the first argument.
        switch(args.length){
            case 0:
                throw new IllegalArgumentException("No file specified");
            case 1:
                f = new File(args[0]);
                openInEditor(null, f);
                break;
            case 2:
                f = new File(args[1]);
                openInEditor(args[0], f);
                break;
            default:
                System.out.println("Usage: " + args[0] + " < file>");
        }
    }

    private static void openInEditor(String title, File f){
        Desktop desktop = Desktop.getDesktop();

        try{
            // The canonical file is passed to Desktop.edit. Any exception is caught and shown in a
            // dialog titled with the given title, which is null when only a file was given.
            desktop.edit(f.getCanonicalFile());
        }catch(Exception ex){
            JOptionPane.showMessageDialog(null, "Error when editing " + f, title, JOptionPane.ERROR_MESSAGE);
        }
    }
}
