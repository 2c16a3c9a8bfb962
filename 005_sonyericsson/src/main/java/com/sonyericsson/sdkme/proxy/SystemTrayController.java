/*
 * Builds the system tray icon and its popup menu for the GUI. The menu and each of its items are
 * stored in fields of the shared GUI object, so other code can reach them. Every item gets a
 * listener built with that GUI. Texts come from gui.strings, and icons come from the GUI, except
 * the log icon, which is read from a resource stream. The tray item is kept so that later calls
 * can change its tooltip and image.
 */
package com.sonyericsson.sdkme.proxy;

import com.sonyericsson.sdkme.common.Resources;

import java.io.IOException;
import java.io.InputStream;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Tray;
import org.eclipse.swt.widgets.TrayItem;

public final class SystemTrayController
{
    /**
     * Created once in the constructor. setToolTip and updateIcon change it afterwards.
     */
    TrayItem trayItem;
    final GUI gui;
    
    public SystemTrayController(final GUI gui)
    {
        // Must be assigned first, because updateIcon at the end of the constructor reads icons
        // through this field.
        this.gui = gui;
        
        // Set up the tray item itself.
        Tray t = gui.display.getSystemTray();
        // The item is attached to the system tray of the GUI's display and carries no style bits.
        trayItem = new TrayItem(t, SWT.NONE);
        trayItem.setToolTipText(gui.strings.getString("proxy.window.name"));
        
        // Single selection and default selection each get their own forwarder instance, so both
        // kinds of click reach the GUI.
        trayItem.addListener(SWT.Selection, new GuiEventForwarderQ(gui));
        trayItem.addListener(SWT.DefaultSelection, new GuiEventForwarderQ(gui));
        
        // Now set up the menu items.
        gui.trayMenu = new Menu(gui.shell, SWT.POP_UP);
        
        // Items appear in the popup in creation order: connect, disconnect, settings, log, exit.
        gui.connectMenuItem = new MenuItem(gui.trayMenu, SWT.PUSH);
        gui.connectMenuItem.setText(gui.strings.getString("proxy.filemenu.disconnect.name"));
        gui.connectMenuItem.setImage(gui.disconnectIcon);
        gui.connectMenuItem.addListener(SWT.Selection, new GuiEventForwarderR(gui));
        
        gui.disconnectMenuItem = new MenuItem(gui.trayMenu, SWT.PUSH);
        gui.disconnectMenuItem.setText(gui.strings.getString("proxy.filemenu.connect.name"));
        gui.disconnectMenuItem.setImage(gui.connectIcon);
        gui.disconnectMenuItem.addListener(SWT.Selection, new GuiEventForwarderP(gui));
        
        gui.settingsMenuItem = new MenuItem(gui.trayMenu, SWT.PUSH);
        gui.settingsMenuItem.setText(gui.strings.getString("proxy.filemenu.settings.name"));
        gui.settingsMenuItem.setImage(gui.settingsIcon);
        gui.settingsMenuItem.addListener(SWT.Selection, new GuiEventForwarderU(gui));
        
        // The log icon is decoded here from a resource stream rather than taken from a GUI field.
        InputStream logIconStream = Resources.openResource("log.icon");
        Image logIcon;
        try
        {
            logIcon = new Image(gui.display, logIconStream);
        }
        finally
        {
            // The stream is closed whether or not building the Image throws. The null check skips
            // closing when no stream was returned.
            if (logIconStream != null)
            {
                try
                {
                    logIconStream.close();
                }
                catch (IOException e)
                {
                    // Nothing more can be done if closing fails.
                }
            }
        }
        gui.logMenuItem = new MenuItem(gui.trayMenu, SWT.PUSH);
        gui.logMenuItem.setText(gui.strings.getString("proxy.viewmenu.log.name"));
        gui.logMenuItem.setImage(logIcon);
        gui.logMenuItem.addListener(SWT.Selection, new GuiEventListener2(gui));
        
        gui.exitMenuItem = new MenuItem(gui.trayMenu, SWT.PUSH);
        gui.exitMenuItem.setText(gui.strings.getString("proxy.filemenu.exit.name"));
        gui.exitMenuItem.setImage(gui.exitIcon);
        gui.exitMenuItem.addListener(SWT.Selection, new ExitListener(this, gui));
        
        // Show the tray menu when it is requested on the tray item
        trayItem.addListener(SWT.MenuDetect, new TrayMenuListener(this, gui));
        
        // Starts in state 0, which shows gui.proxyIcon16.
        updateIcon(0);
    }
    
    /**
     * Replaces the window-name tooltip that the constructor set.
     */
    public final void setToolTip(String tip)
    {
        trayItem.setToolTipText(tip);
    }
    
    /**
     * Maps states 0 to 4 to icons. Any other value matches no case and leaves the current image in
     * place.
     */
    private void updateIcon(int state)
    {
        switch(state)
        {
            case 0:
                trayItem.setImage(gui.proxyIcon16);
                break;
            
            case 1:
                trayItem.setImage(gui.trayConnectedIcon);
                break;
                
            case 2:
                trayItem.setImage(gui.trayActiveIcon);
                break;
                
            case 3:
                trayItem.setImage(gui.trayCtpIcon);
                break;
                
            case 4:
                trayItem.setImage(gui.trayPtcIcon);
                break;
        }
    }
}
