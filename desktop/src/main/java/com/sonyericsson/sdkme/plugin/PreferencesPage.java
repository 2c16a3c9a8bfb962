/*
 * A preference page with a single radio group for the log level. createContents loads a
 * PreferenceStore from the settings location and binds the editor to the key guitool.loglevel.
 * performOk stores the chosen value, applies it as the logger threshold and saves it through
 * Util.setSetting, using the editor that createContents built.
 */
package com.sonyericsson.sdkme.plugin;

import com.sonyericsson.sdkme.common.Logger;
import com.sonyericsson.sdkme.common.Util;

import java.io.IOException;

import org.eclipse.jface.preference.PreferencePage;
import org.eclipse.jface.preference.PreferenceStore;
import org.eclipse.jface.preference.RadioGroupFieldEditor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;

public class PreferencesPage extends PreferencePage implements IWorkbenchPreferencePage {

  private RadioGroupFieldEditor loglevelEditor;

  @Override
  protected final Control createContents(Composite parent) {
    // Set preferences store
    PreferenceStore store = new PreferenceStore(Util.getSettingsLocation());
    // A failed load is ignored, and the page still opens with the store unloaded.
    try {
      store.load();
    } catch (IOException e) {
    }
    setPreferenceStore(store);

    Composite composite = new Composite(parent, SWT.NONE);
    GridData data = new GridData(GridData.FILL_HORIZONTAL);
    data.grabExcessHorizontalSpace = true;
    composite.setLayoutData(data);

    composite.setLayout(new RowLayout());

    // Each pair is a label and its stored value. The value is the string Logger.setThreshold
    // receives.
    String[][] logLevels = {{"ALL (maximum logging)", "ALL"}, {"HIGH", "HIGH"}, {"MEDIUM", "MEDIUM"},
      {"LOW  (minimum logging)", "LOW"}};

    // One column stacks the four choices vertically. load selects the radio whose value equals the
    // stored string.
    loglevelEditor = new RadioGroupFieldEditor("guitool.loglevel", "Loglevel", 1, logLevels, composite);
    loglevelEditor.setPreferenceStore(getPreferenceStore());
    loglevelEditor.load();

    return composite;
  }

  @Override
  public void init(IWorkbench workbench) {
    // Nothing to do here
  }

  @Override
  public boolean performOk() {
    // The editor's value is written to the store first, so the read below returns the newly chosen
    // level, such as LOW.
    loglevelEditor.store();
    String level = getPreferenceStore().getString("guitool.loglevel");

    Logger.getLogger().setThreshold(level);
    Util.setSetting("guitool.loglevel", level);
    return true;
  }

}
