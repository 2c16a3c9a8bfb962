/*
 * Collects a JAD and/or JAR path from the user and hands them to the plugin for deployment. Each
 * call to open builds a fresh shell, fills both text fields from saved settings, and then runs its
 * own event loop until the shell is disposed. The two browse buttons share one start-directory
 * setting, so a folder picked for either file is offered next time for both. Pressing install
 * saves both fields, checks that at least one is filled, and passes them to deployTask as a
 * one-row array before closing.
 */
package com.sonyericsson.sdkme.deviceexplorer;

import com.sonyericsson.sdkme.common.Util;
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
 * A Dialog for the installation of applications.
 * A simple dialog with two text fields and a file browse button 
 * for each of these fields. The chosen JAD/JAR paths are saved
 * in the settings for the next time the dialog is opened.
 * 
 */
public class DEInstallDialog extends Dialog {
    
    /**
     * The empty string.
     */
    private static final String EMPTY_STRING = "";
    
    /**
     * The plugin.
     */
    SDKPlugin plugin;

    /**
     * Constructor. Creates a new install dialog.
     *
     * @param parent The parent shell of this dialog
     * @param p the plugin
     */
    public DEInstallDialog(final Shell parent, SDKPlugin p) {

        // DIALOG_TRIM is kept as the dialog style and reused by open through getStyle when it
        // creates the shell.
        super(parent, SWT.DIALOG_TRIM);

        this.plugin = p;
        
        // The title comes from the plugin singleton rather than the passed plugin, and open copies
        // it onto the shell through getText.
        this.setText(SDKPlugin.getInstance()
                .getResponseString("guitool.install.name"));
        
    }

    /**
     * Opens the install dialog.
     */
    public void open() {

        // A new shell is built on every open, so widgets and text fields are recreated and
        // reloaded from settings each time.
        final Shell shell = new Shell(getParent(), getStyle());

        shell.setText(getText());

        // Create the components of this dialog
        createContents(shell);

        shell.pack();

        // Position shell relative to the parent
        Point loc = getParent().getLocation();
        Rectangle parentBounds = getParent().getBounds();
        Rectangle bounds = shell.getBounds();
        // Offsets by a quarter of the spare space rather than centering; for example, a 800-wide
        // parent and a 400-wide shell give x = parent x + 100.
        loc.x += (parentBounds.width - bounds.width) / 4;
        loc.y += (parentBounds.height - bounds.height) / 4;
        shell.setLocation(loc);

        // display dialog and wait
        shell.open();
        Display display = getParent().getDisplay();
        // Blocks the caller until the shell is disposed by install, cancel or the window close
        // box; open returns nothing about the outcome.
        while (!shell.isDisposed()) {
            if (!display.readAndDispatch()) {
                display.sleep();
            }
        }
    }

    /**
     * Creates the contents of the install dialog.
     *
     * @param shell the shell of this dialog
     */
    private void createContents(final Shell shell) {

        // Window section
        GridLayout gridlayout = new GridLayout(8, true);
        // Eight equal columns: each label spans all 8, each text field 7 plus a browse button in
        // 1, and the last row is a 6-column spacer, install and cancel.
        shell.setLayout(gridlayout);
        // Jad
        Label jad = new Label(shell, SWT.NONE);

        final Text jadName = new Text(shell, SWT.BORDER);

        final Button jadBrowse = new Button(shell, SWT.PUSH);

        // Jar
        Label jar = new Label(shell, SWT.NONE);

        final Text jarName = new Text(shell, SWT.BORDER);

        final Button jarBrowse = new Button(shell, SWT.PUSH);

        Composite dummy = new Composite(shell, SWT.NONE);

        final Button installBtn = new Button(shell, SWT.PUSH);

        Button cancelBtn = new Button(shell, SWT.PUSH);

        // Setup the components
        jad.setText(Util.getInterfaceStrings().getString("guitool.install.jadlabel"));
        GridData data = new GridData();
        data.horizontalSpan = 8;
        jad.setLayoutData(data);
        data = new GridData(GridData.FILL_HORIZONTAL);
        data.horizontalSpan = 7;
        jadName.setLayoutData(data);
        // A null setting means no path has been saved yet, so the field starts empty.
        String jadFileName = Util.getSetting("setting.guitool.l-jad-itds");
        jadName.setText((jadFileName == null) ? EMPTY_STRING : jadFileName);
        jadBrowse.setText(Util.getInterfaceStrings().getString("guitool.install.choose"));
        data = new GridData(GridData.FILL_HORIZONTAL);
        jadBrowse.setLayoutData(data);
        jadBrowse.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent event) {

                FileDialog dlg = new FileDialog(shell, SWT.OPEN);
                dlg.setFilterExtensions(new String[] {"*.jad"});
                // The shared start-directory setting falls back to the plugin's last install
                // directory when it is unset.
                dlg.setFilterPath(Util.getSetting(
                        "setting.guitool.startdir",
                        SDKPlugin.getInstance().
                            getLastInstallDir()));
                String jadFile = dlg.open();
                // open returns null when the user cancels the file dialog, so the field and
                // settings stay unchanged.
                if (jadFile != null) {
                    jadName.setText(jadFile);
                    jadName.setEnabled(true);
                    // The chosen folder is stored both in the plugin and in the setting, so the
                    // other browse button and the next dialog start there.
                    SDKPlugin.getInstance()
                        .setLastInstallDir(dlg.getFilterPath());
                    Util.setSetting("setting.guitool.startdir", 
                            SDKPlugin.getInstance()
                                .getLastInstallDir());
                    // Make the install button the default one
                    installBtn.setEnabled(true);
                    // Makes Enter trigger install once a file has been picked.
                    shell.setDefaultButton(installBtn);
                }
            }
        });

        jar.setText(Util.getInterfaceStrings().getString("guitool.install.jarlabel"));
        data = new GridData();
        data.horizontalSpan = 8;
        jar.setLayoutData(data);
        data = new GridData(GridData.FILL_HORIZONTAL);
        data.horizontalSpan = 7;
        jarName.setLayoutData(data);
        String jarFileName = Util.getSetting("setting.guitool.l-jar-itds");
        jarName.setText((jarFileName == null) ? EMPTY_STRING : jarFileName);
        jarBrowse.setText(Util.getInterfaceStrings().getString(
                "guitool.install.choose"));
        data = new GridData(GridData.FILL_HORIZONTAL);
        jarBrowse.setLayoutData(data);
        jarBrowse.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent event) {

                FileDialog dlg = new FileDialog(shell, SWT.OPEN);
                dlg.setFilterExtensions(new String[] {"*.jar"});
                // Uses the same start-directory key as the JAD browser, so the two buttons share
                // one remembered folder.
                dlg.setFilterPath(Util.getSetting("setting.guitool.startdir",
                            SDKPlugin.getInstance().getLastInstallDir()));
                String jarFile = dlg.open();
                if (jarFile != null) {
                    jarName.setText(jarFile);
                    jarName.setEnabled(true);
                    SDKPlugin.getInstance().setLastInstallDir(
                            dlg.getFilterPath());
                    Util.setSetting("setting.guitool.startdir", 
                            SDKPlugin.getInstance().getLastInstallDir());
                    // Make the install button the default one
                    installBtn.setEnabled(true);
                    shell.setDefaultButton(installBtn);
                }
            }
        });

        data = new GridData(GridData.FILL_BOTH);
        data.horizontalSpan = 6;
        dummy.setLayoutData(data);

        installBtn.setText(Util.getInterfaceStrings().getString("guitool.install.install"));
        data = new GridData(GridData.FILL_HORIZONTAL);
        installBtn.setLayoutData(data);
        installBtn.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent event) {

                String jadFile = jadName.getText();
                // The raw text is saved before the empty check, so an emptied field is stored as
                // an empty string and shows empty next time.
                Util.setSetting("setting.guitool.l-jad-itds", jadFile);
                jadFile = (jadFile.equals(EMPTY_STRING)) ? null
                        : jadFile;
                String jarFile = jarName.getText();
                Util.setSetting("setting.guitool.l-jar-itds", jarFile);
                jarFile = (jarFile.equals(EMPTY_STRING)) ? null
                        : jarFile;
                // Only the case where both are empty is rejected; a JAD alone or a JAR alone goes
                // on to install, and the error leaves the dialog open for correction.
                if (jadFile == null && jarFile == null) {
                    plugin
                            .showError(plugin
                                    .getAssistant()
                                    .getResponseString(
                                            "common.error.install.missingfile"));
                } else {
                    // One row with the JAD at index 0 and the JAR at index 1; whichever field was
                    // empty is passed as null.
                    String[][] files = new String[1][2];
                    files[0][0] = jadFile;
                    files[0][1] = jarFile;
                    SDKPlugin.getInstance().log(
                            "Install Action called with files: ",
                            3);
                    if (jadFile != null) {
                        SDKPlugin.getInstance().log(jadFile,
                                3);
                    }
                    if (jarFile != null) {
                        SDKPlugin.getInstance().log(jarFile,
                                3);
                    }
                    // The shell closes only after deployTask returns, and closing ends the event
                    // loop in open.
                    SDKPlugin.getInstance().deployTask(files);
                    shell.close();
                }
            }
        });

        cancelBtn.setText(Util.getInterfaceStrings().getString("guitool.install.cancel"));
        data = new GridData(GridData.FILL_HORIZONTAL);
        cancelBtn.setLayoutData(data);
        cancelBtn.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent event) {

                // Cancel closes without saving, so edits typed into the fields since the last
                // install are not kept.
                shell.close();
            }
        });

    }

    /**
     * @param p the plugin to set
     */
    public void setPlugin(SDKPlugin p) {
    
        // Only the error path of the install button uses this field; the other plugin calls go
        // through the singleton.
        plugin = p;
    }
}
