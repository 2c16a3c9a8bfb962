/*
 * A dialog that collects a JAD path, a JAR path or both, and hands them to the plugin's deploy
 * task. open() builds the widgets, places the shell relative to its parent, then runs its own
 * event loop until the shell is disposed, so the caller blocks until the dialog closes. Each
 * Choose button opens a file picker filtered by extension, stores the chosen folder as the shared
 * last install directory and makes Install the default button. Install treats empty fields as
 * absent and reports an error through the plugin field when both are empty. Otherwise it logs the
 * paths, deploys them through the plugin singleton and closes the shell.
 */
package com.sonyericsson.sdkme.deviceexplorer;

import com.sonyericsson.sdkme.common.AppUtils;
import com.sonyericsson.sdkme.plugin.SDKPlugin;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Dialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * DEInstallDialog.java
 * 
 * This dialog enables user to install JAD and JAR files on the device.
 * 
 */

public class DEInstallDialog extends Dialog {
    
    /**
     * Used only to report the missing-file error on Install. It is set by the constructor and can
     * be replaced through setPlugin.
     */
    private SDKPlugin plugin;

    /**
     * @param parent
     *            Parent shell of the dialog.
     */
    public DEInstallDialog(final Shell parent, SDKPlugin plug) {
        // Pass the default styles here
        super(parent, SWT.DIALOG_TRIM);
        this.plugin = plug;
        // The title comes from the plugin singleton's response strings, not from the passed
        // plugin. open later copies it onto the shell.
        setText(SDKPlugin.getInstance().getResponseString("guitool.install.name"));
    }

    /**
     * Opens the dialog. Returns when the dialog is closed.
     */
    public void open() {

        // Create the dialog window
        Shell shell = new Shell(getParent(), getStyle());

        // The Dialog's own text is not shown anywhere until it is copied onto the shell that is
        // actually displayed.
        shell.setText(getText());

        // Widgets must exist before pack, so that pack sizes the shell to their preferred sizes.
        buildContent(shell);

        // Position the dialog relative to the parent instead of
        // the default position (upper left corner).
        shell.pack();

        // The parent's location is in display coordinates, so the offsets below are added to it.
        Point p = getParent().getLocation();

        Rectangle b = getParent().getBounds();
        Rectangle s = shell.getBounds();

        // The dialog is offset by a quarter, not half, of the size difference, so it sits above
        // and left of center. Example: parent at (100,50), 800x600, dialog 400x200 gives x = 100 +
        // 400/4 = 200 and y = 50 + 400/4 = 150. If the dialog is larger than the parent, the
        // difference is negative and the dialog shifts left or up.
        p.x = p.x + (b.width - s.width) / 4;
        p.y = p.y + (b.height - s.height) / 4;

        shell.setLocation(p);
        shell.open();

        Display display = getParent().getDisplay();

        // This loop makes open block. Closing the shell from Install, Cancel or the title bar
        // disposes it and ends the loop.
        while (!shell.isDisposed()) {
            // Dispatches one pending event, and sleeps only when none was waiting, so the loop
            // does not spin.
            if (!display.readAndDispatch()) {
                display.sleep();
            }
        }
    }

    /**
     * Creates the ui.
     * 
     * @param shell the shell to add the ui to
     */
    private final void buildContent(final Shell shell) {
        // Eight equal columns. Each label spans all 8, each text field takes 7 with its Choose
        // button in the 8th, and the last row is a 6-column filler followed by Install and Cancel.
        shell.setLayout(new GridLayout(8, true));

        final Label jadlabel = new Label(shell, SWT.NONE);
        final Text jadText = new Text(shell, SWT.BORDER);
        final Button choosejad = new Button(shell, SWT.PUSH);
        Label jarlabel = new Label(shell, SWT.NONE);
        final Text jarText = new Text(shell, SWT.BORDER);
        final Button choosejar = new Button(shell, SWT.PUSH);
        // An empty composite whose only role is to fill six columns so the two buttons end up on
        // the right.
        Composite comp = new Composite(shell, SWT.NONE);
        final Button nextButton = new Button(shell, SWT.PUSH);
        Button cancelButton = new Button(shell, SWT.PUSH);

        jadlabel.setText(AppUtils.getResources().getString(
                "guitool.install.jadlabel"));
        GridData gridData = new GridData();
        gridData.horizontalSpan = 8;
        jadlabel.setLayoutData(gridData);

        gridData = new GridData(GridData.FILL_HORIZONTAL);
        gridData.horizontalSpan = 7;
        jadText.setLayoutData(gridData);

        choosejad.setText(AppUtils.getResources()
                .getString("guitool.install.choose"));
        choosejad.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        // The listeners below refer to the shell through this variable to parent their file
        // dialogs and to set the default button.
        final Shell parentShell = shell;
        // add action to button
        choosejad.addSelectionListener(new SelectionAdapter() {
            public final void widgetSelected(SelectionEvent arg0) {
                FileDialog fileDialog = new FileDialog(parentShell, SWT.OPEN);
                fileDialog.setFilterExtensions(new String[] { "*.jad" });
                // The picker starts in the folder from the stored setting, falling back to the
                // plugin's last install directory when the setting is absent.
                fileDialog.setFilterPath(AppUtils.getSetting("setting.guitool.startdir", 
                        SDKPlugin.getInstance().getLastInstallDir()));
                String file = fileDialog.open();
                // open returns null when the user cancels, in which case the field and the stored
                // directory stay unchanged.
                if (file != null) {
                    jadText.setText(file);
                    jadText.setEnabled(true);
                    // After a selection, the filter path holds the chosen file's folder. It is
                    // stored in the plugin and in the setting so that both pickers start there
                    // next time.
                    SDKPlugin.getInstance().setLastInstallDir(fileDialog.getFilterPath());
                    AppUtils.setSetting("setting.guitool.startdir", SDKPlugin.getInstance().getLastInstallDir());
                    nextButton.setEnabled(true);
                    // Making Install the default button lets Enter trigger it.
                    parentShell.setDefaultButton(nextButton);
                }
            }
        });

        jarlabel.setText(AppUtils.getResources().getString(
                "guitool.install.jarlabel"));
        gridData = new GridData();
        gridData.horizontalSpan = 8;
        jarlabel.setLayoutData(gridData);

        gridData = new GridData(GridData.FILL_HORIZONTAL);
        gridData.horizontalSpan = 7;
        jarText.setLayoutData(gridData);

        choosejar.setText(AppUtils.getResources()
                .getString("guitool.install.choose"));
        choosejar.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

        // add action to button
        choosejar.addSelectionListener(new SelectionAdapter() {
            // Same flow as the JAD picker but filtered to *.jar. Both pickers share one
            // start-directory setting.
            public void widgetSelected(SelectionEvent arg0) {
                FileDialog fileDialog = new FileDialog(parentShell, SWT.OPEN);
                fileDialog.setFilterExtensions(new String[] { "*.jar" });
                fileDialog.setFilterPath(AppUtils.getSetting("setting.guitool.startdir", 
                        SDKPlugin.getInstance().getLastInstallDir()));
                String file = fileDialog.open();
                if (file != null) {
                    jarText.setText(file);
                    jarText.setEnabled(true);
                    SDKPlugin.getInstance().setLastInstallDir(fileDialog.getFilterPath());
                    AppUtils.setSetting("setting.guitool.startdir", SDKPlugin.getInstance().getLastInstallDir());
                    nextButton.setEnabled(true);
                    parentShell.setDefaultButton(nextButton);
                }
            }
        });

        gridData = new GridData(GridData.FILL_BOTH);
        gridData.horizontalSpan = 6;
        comp.setLayoutData(gridData);

        nextButton.setText(AppUtils.getResources()
                .getString("guitool.install.install"));
        nextButton.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        // add action to next button
        nextButton.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent arg0) {

                // Empty text becomes null so deployTask receives null for a missing file. Text is
                // not trimmed, so a field holding only spaces counts as a path.
                String jadFile = jadText.getText();
                if (jadFile.equals("")) {
                    jadFile = null;
                }
                String jarFile = jarText.getText();
                if (jarFile.equals("")) {
                    jarFile = null;
                }

                // On this path the dialog stays open so the user can pick a file.
                if (jadFile == null && jarFile == null)
                {
                    plugin.showError(plugin.getAssistant().getMessage("common.error.install.missingfile"));
                } 
                else {

                    // A single row of {jad, jar}, where either entry may be null but not both.
                    String[][] files = { { jadFile, jarFile } };
                    SDKPlugin.getInstance().log("Install Action called with files: ", 3);
                    if (jadFile != null) {
                        SDKPlugin.getInstance().log(jadFile, 3);
                    }
                    if (jarFile != null) {
                        SDKPlugin.getInstance().log(jarFile, 3);
                    }

                    // The paths go to the plugin singleton, not to the plugin field.
                    SDKPlugin.getInstance().deployTask(files);
                    // Closing disposes the shell, which ends the event loop in open and returns
                    // control to its caller.
                    shell.close();
                }
            }
        });

        cancelButton.setText(AppUtils.getResources()
                .getString("guitool.install.cancel"));
        cancelButton.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        cancelButton.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent arg0) {
                // Closes without deploying; the chosen paths are discarded with the shell.
                shell.close();
            }
        });
    }

    /**
     * Replaces only the plugin used for error reporting; deployment still goes through the
     * singleton.
     */
    public void setPlugin(SDKPlugin plugin) {
        this.plugin = plugin;
    }
}
