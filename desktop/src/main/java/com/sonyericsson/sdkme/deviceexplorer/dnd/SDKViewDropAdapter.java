package com.sonyericsson.sdkme.deviceexplorer.dnd;

import com.sonyericsson.sdkme.plugin.SDKPlugin;

import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerDropAdapter;
import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.dnd.DropTargetEvent;
import org.eclipse.swt.dnd.TransferData;

/**
 * A class that handles and executes desired tasks when a file is dropped over
 * the Device Explorer.
 */
public class SDKViewDropAdapter extends ViewerDropAdapter {

    public void dropx(DropTargetEvent event)
    {
        super.drop(event);
    }

    @Override
    public void dropAccept(DropTargetEvent event)
    {
        event.feedback = DND.FEEDBACK_NONE;

        super.dropAccept(event);
    }

    public SDKViewDropAdapter(Viewer viewer)
    {
        super(viewer);

        // Feedback and scroll-expand are off, so the viewer neither highlights nor expands items
        // while a file is dragged over it.
        setFeedbackEnabled(false);

        setScrollExpandEnabled(false);
    }

    /**
     * Always clears the drag feedback of the event.
     * 
     * @param event
     * @param location
     */
    public void setFeedback(DropTargetEvent event, int location)
    {
        event.feedback = DND.FEEDBACK_NONE;
    }

    /**
     * This method is called when files are dropped over the view. The dropped
     * file names are turned into paths and passed on to be deployed.
     * 
     * @param data
     * @return false if the data is missing or not a list of file names,
     *         otherwise true
     */
    public boolean performDrop(Object data)
    {
        if (data == null)
        {
            return false;
        }

        String[] files = null;
        try
        {
            // Data that is not a String array fails this cast, and the drop is refused.
            files = (String[])data;
        }
        catch (Exception e)
        {
            System.err.println("err");
            return false;
        }

        IPath[] paths = new IPath[files.length];

        for (int i = 0; i < files.length; i++)
        {
            // Only null entries fail this test; they leave a null slot in paths, which is passed
            // on as is.
            if (files[i] instanceof String)
            {
                SDKPlugin.getInstance().log("Dropped file " + i + ": " + files[i], 3);
                paths[i] = new Path(files[i]);
            }
        }

        SDKPlugin.getInstance().deployTask(paths);
        return true;
    }

    /**
     * Every target, operation and transfer type is accepted.
     */
    public boolean validateDrop(Object target, int operation,
            TransferData transferType)
    {
        return true;
    }
}
