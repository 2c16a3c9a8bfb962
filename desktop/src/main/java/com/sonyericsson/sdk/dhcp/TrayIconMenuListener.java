/*
 * Adds a tray-icon context menu that restarts the discovery service. On each mouse press it builds
 * a fresh popup menu with a single "Restart service" item and sets it on the shared static tray
 * icon. The item stops and then restarts each discovery component that is not null.
 */
package com.sonyericsson.sdk.dhcp;

import java.awt.MenuItem;
import java.awt.PopupMenu;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

/** Context meny mouse listener for system tray.
 *
 */
class TrayIconMenuListener extends  MouseAdapter {
    /**
     * Must be assigned before the menu item is used; otherwise actionPerformed throws
     * NullPointerException.
     */
    SemcSdkConfigurationService service;
    /**
     * Mouse press handler.
     * @param mouseEvent
     */
    public void mousePressed(final MouseEvent mouseEvent) {
        super.mousePressed(mouseEvent);

        PopupMenu trayPopup = new PopupMenu("SEMC SDK Service");

        MenuItem item = new MenuItem("Restart service");
        item.addActionListener(new ActionListener() {
            public void actionPerformed(final ActionEvent the_event) {
                // Stopping before starting performs a restart; a component that was never created
                // is skipped.
                if (service.simpleDhcpServer != null) {
                    service.simpleDhcpServer.stopIpProvider();
                    service.simpleDhcpServer.startIpProvider();
                }
                if (service.pingDiscoveryClient != null) {
                    service.pingDiscoveryClient.stopPingDiscoveryService();
                    service.pingDiscoveryClient.startPingDiscoveryService();
                }
            }
            });
        trayPopup.add(item);

        // trayIcon is static and null by default, so it must be set before any mouse press reaches
        // this listener.
        SemcSdkConfigurationService.trayIcon.setPopupMenu(trayPopup);
    }
}
