/*
 * An action delegate that deploys the single file chosen in the workbench selection.
 * selectionChanged records the file, and run passes its filesystem location to the plugin's deploy
 * task.
 */
package com.sonyericsson.sdkme.plugin;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.IPath;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.actions.ActionDelegate;

public class InstallAction extends ActionDelegate {

  private IFile selectedFile;
  private SDKPlugin plugin = SDKPlugin.getInstance();

  /**
   * Relies on selectionChanged having stored a file. The location is sent as a one-element array.
   */
  public void run(IAction action) {
    plugin.log("Install Action called with file: " + selectedFile.getLocation(), 3);

    IPath location = selectedFile.getLocation();

    plugin.deployTask(new IPath[] {location});

  }

  public void setActivePart(IAction action, IWorkbenchPart targetPart) {

  }

  public void selectionChanged(IAction action, ISelection selection) {
    // Cleared first so that an empty, multi-element or non-file selection leaves no earlier file
    // behind.
    selectedFile = null;
    if (selection instanceof IStructuredSelection) {
      IStructuredSelection structured = (IStructuredSelection) selection;
      if (structured.size() == 1) {
        Object first = structured.getFirstElement();
        if (first instanceof IFile) {
          selectedFile = (IFile) first;
        }
      }
    }
  }

}
