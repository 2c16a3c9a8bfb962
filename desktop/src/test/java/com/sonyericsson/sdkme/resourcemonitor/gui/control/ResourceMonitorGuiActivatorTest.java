/*
 * Opens one resource monitor window for the whole class and feeds it through a shared
 * ResourceManager, either from a ResourceStreamer read by the protocol class that the stream's
 * version names, or by reporting resources to the manager directly. Both feeding tests check that
 * category tabs, models and histories follow the resources, and they share freezeClearAndShow for
 * the view's buttons. Because the window is shared, the test that closes it carries the highest
 * @Order; the unannotated tests get JUnit's default middle order and run before it. Models fill
 * from other threads, so checks poll through await, and tab titles are read on the UI thread.
 */
package com.sonyericsson.sdkme.resourcemonitor.gui.control;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sonyericsson.sdkme.common.Logger;
import com.sonyericsson.sdkme.resourcemonitor.ResourceImpl;
import com.sonyericsson.sdkme.resourcemonitor.api.DeviceConnection;
import com.sonyericsson.sdkme.resourcemonitor.api.Resource;
import com.sonyericsson.sdkme.resourcemonitor.gui.model.CategoryModel;
import com.sonyericsson.sdkme.resourcemonitor.gui.model.ResourceHistory;
import com.sonyericsson.sdkme.resourcemonitor.gui.view.CategoryViewEvent;
import com.sonyericsson.sdkme.resourcemonitor.gui.view.ResourceViewEvent;
import com.sonyericsson.sdkme.resourcemonitor.service.ResourceManager;

import java.io.DataInputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.widgets.Control;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import standin.handset.ResourceStreamer;

/**
 * The resource monitor window (activator, views, controls, models) fed as the controller feeds
 * it: a ResourceManager that a device connection reports to.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ResourceMonitorGuiActivatorTest {

    /**
     * Shared by every test and set once in open(); each test leaves its category tabs removed, so
     * the next one starts from an empty window.
     */
    static ResourceManager<Long> resourceManager;
    static ResourceMonitorGuiActivator activator;

    @BeforeAll
    static void open() {
        resourceManager = new ResourceManager<Long>();
        activator = new ResourceMonitorGuiActivator();
        activator.setLogger(Logger.getLogger());
        activator.setResourceManager(resourceManager);
        // The window must open within 10 s, otherwise the whole class fails here rather than
        // hanging.
        assertTimeoutPreemptively(Duration.ofSeconds(10), activator::start, "the window did not open");
    }

    @AfterAll
    static void close() {
        // stop() is called only if the UI thread still runs; after userClosesTheWindowThenStop it
        // has already been called.
        if (activator.uiThread.isAlive()) {
            activator.stop();
        }
    }

    /**
     * The handset's stream, read by the protocol class its version names (as the controller
     * picks it), gives one tab per category with its resources, their samples, freeze, clear and
     * show/hide; removing the resources removes the tabs.
     */
    @Test
    void handsetStreamFeedsTheModels() throws Exception {
        // The backlog of 1 and the close straight after accept allow exactly one streamer
        // connection.
        ServerSocket serverSocket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        ResourceStreamer streamer = ResourceStreamer.start("127.0.0.1:" + serverSocket.getLocalPort());
        Socket socket = serverSocket.accept();
        serverSocket.close();
        // The first int on the stream is the protocol version, which picks the
        // DeviceConnectionV<version> class loaded by reflection below.
        int version = new DataInputStream(socket.getInputStream()).readInt();
        Class<?> protocol = null;
        try {
            protocol = Class.forName("com.sonyericsson.sdkme.resourcemonitor.protocol.DeviceConnectionV" + version);
        } catch (ClassNotFoundException e) {
            socket.close();
        }
        // When the class is absent, the socket is closed first and the test is skipped, not
        // failed.
        Assumptions.assumeTrue(protocol != null, "DeviceConnectionV1 is built with the controller (SDKPlugin, CommandIntelligence)");
        @SuppressWarnings("unchecked")
        DeviceConnection<Long> connection = (DeviceConnection<Long>) protocol.getConstructor().newInstance();
        // The manager is registered as listener before connect, so reports that arrive as soon as
        // reading starts reach it.
        connection.addDeviceConnectionListener(resourceManager);
        connection.connect(socket.getInputStream(), socket.getOutputStream());
        resourceManager.addDeviceConnection(connection);

        // This polls because resources arrive on the connection's thread, not the test's.
        await(() -> activator.resourceControl.categoryMvcs.keySet().containsAll(List.of("Memory", "Threads")));
        CategoryModel memory = activator.resourceControl.categoryMvcs.get("Memory").getCategoryModel();
        await(() -> memory.getResourceFacades().size() == 2);
        Resource heapUsed = find("Java heap used");
        Resource heapFree = find("Java heap free");
        // The two Memory resources must get different colours.
        assertNotEquals(memory.getResourceFacade(heapUsed).getColorEnum(), memory.getResourceFacade(heapFree).getColorEnum());
        // The manager's sample interval must have reached the handset before it is changed below.
        assertEquals(ResourceManager.getSampleInterval(), streamer.getSampleInterval());

        resourceManager.setSampleInterval(50);
        await(() -> streamer.getSampleInterval() == 50);
        ResourceHistory history = activator.resourceModel.getResourceHistory(heapUsed);
        // At the 50 ms interval, three samples arrive well within await's 10 s limit.
        await(() -> history.getSamples().size() >= 3);
        assertTrue(history.getLatestValue() > 0);

        freezeClearAndShow(heapUsed, memory, history);

        // Stopping the streamer removes its resources, which in turn must remove every category
        // tab.
        streamer.stop();
        await(() -> activator.resourceControl.categoryMvcs.isEmpty());
        assertEquals(List.of(), tabNames());
        connection.disconnect();
    }

    /**
     * Resources reported straight to the manager: a category gets one tab however many resources
     * it has, its model learns the first resource that was added while the tab was being made,
     * and the tab goes with its last resource, leaving the window running.
     */
    @Test
    void categoryTabFollowsItsResources() throws Exception {
        Resource first = new ResourceImpl("Storage", "", "Free storage", "Free", "bytes", "test", 0, 100, Resource.GLOBAL_RESOURCE);
        Resource second = new ResourceImpl("Storage", "", "Used storage", "Used", "bytes", "test", 0, 100, Resource.GLOBAL_RESOURCE);
        // Unlike the streamed case, resourceAdded builds the category and its tab before
        // returning, so no await is needed.
        resourceManager.resourceAdded(first);
        ResourceControl.CategoryMvc storage = activator.resourceControl.categoryMvcs.get("Storage");
        assertNotNull(storage);
        assertTrue(tabNames().contains("Storage"));
        resourceManager.resourceAdded(second);
        // The second resource of the same category must reuse the first one's CategoryMvc rather
        // than make a new tab.
        assertEquals(storage, activator.resourceControl.categoryMvcs.get("Storage"));
        resourceManager.resourceNewSample(first, 10L);
        resourceManager.resourceNewSample(second, 20L);
        assertEquals(2, storage.getCategoryModel().getResourceFacades().size());
        assertEquals(10L, activator.resourceModel.getResourceHistory(first).getLatestValue());

        freezeClearAndShow(second, storage.getCategoryModel(), activator.resourceModel.getResourceHistory(second));

        // The tab survives while one resource of its category remains and goes with the last.
        resourceManager.resourceRemoved(first);
        assertEquals(storage, activator.resourceControl.categoryMvcs.get("Storage"));
        resourceManager.resourceRemoved(second);
        assertFalse(activator.resourceControl.categoryMvcs.containsKey("Storage"));
        assertFalse(tabNames().contains("Storage"));
        // A task posted to the display that runs within 5 s shows that the event loop still
        // dispatches after the tab was removed.
        CountDownLatch dispatched = new CountDownLatch(1);
        activator.display.asyncExec(dispatched::countDown);
        assertTrue(dispatched.await(5, TimeUnit.SECONDS), "the window's event loop has ended");
    }

    /**
     * The user closes the window: its event loop ends and its display goes, and stop() afterwards
     * returns. Runs last, as it ends the shared window.
     */
    @Test
    @Order(Integer.MAX_VALUE)
    void userClosesTheWindowThenStop() throws Exception {
        assertTrue(activator.uiThread.isAlive(), "the window's event loop has ended");
        // shell.close must run on the UI thread, so it is posted through asyncExec; closing the
        // shell ends the event loop.
        activator.display.asyncExec(activator.shell::close);
        activator.uiThread.join(5000);
        assertFalse(activator.uiThread.isAlive(), "the window's event loop is still running");
        // stop() after the loop has ended must return within 5 s and leave the display disposed.
        assertTimeoutPreemptively(Duration.ofSeconds(5), activator::stop, "stop() hangs");
        assertTrue(activator.display.isDisposed());
    }

    /**
     * Freeze drops new samples, Restart clears and takes them again, Clear empties the history,
     * and the legend's check box hides the graph, as the view's buttons send them.
     */
    void freezeClearAndShow(Resource resource, CategoryModel categoryModel, ResourceHistory history) throws Exception {
        ResourceControl control = activator.resourceControl;
        // The event is a shared constant that carries its data, so the data is set before every
        // send, false to freeze and true to resume.
        ResourceViewEvent enable = ResourceViewEvent.ENABLE_RECEIVE_SAMPLE_EVENTS;
        enable.setEventData(false);
        control.viewChanged(enable);
        int frozen = history.getSamples().size();
        resourceManager.resourceNewSample(resource, 7L);
        // The pause gives a sample that was wrongly let through time to land before the count is
        // compared.
        Thread.sleep(200);
        assertEquals(frozen, history.getSamples().size());

        control.viewChanged(ResourceViewEvent.CLEAR_SAMPLE_HISTORY);
        enable.setEventData(true);
        control.viewChanged(enable);
        // Clearing and resuming must leave the history with at most one sample.
        assertTrue(history.getSamples().size() <= 1);
        resourceManager.resourceNewSample(resource, 8L);
        await(() -> history.getSamples().size() >= 1);

        control.viewChanged(ResourceViewEvent.CLEAR_SAMPLE_HISTORY);
        assertTrue(history.getSamples().size() <= 1);

        CategoryViewEvent visible = CategoryViewEvent.SET_RESOURCE_VISIBLE;
        visible.setResource(resource);
        visible.setEventData(false);
        // Visibility is sent to the category control of the resource's own category, and it
        // changes the graph flag in that category's model.
        control.categoryMvcs.get(resource.getCategory()).categoryControl.viewChanged(visible);
        assertFalse(categoryModel.getResourceFacade(resource).isGraphVisible());
        visible.setEventData(true);
        control.categoryMvcs.get(resource.getCategory()).categoryControl.viewChanged(visible);
        assertTrue(categoryModel.getResourceFacade(resource).isGraphVisible());
    }

    /** The titles of the window's category tabs. */
    static List<String> tabNames() {
        List<String> names = new ArrayList<String>();
        // SWT widgets may only be read on their display's thread, so the tab titles are collected
        // inside syncExec; only CTabFolder children of the shell count.
        activator.display.syncExec(() -> {
            for (Control control : activator.shell.getChildren()) {
                if (control instanceof CTabFolder) {
                    for (CTabItem tabItem : ((CTabFolder) control).getItems()) {
                        names.add(tabItem.getText());
                    }
                }
            }
        });
        return names;
    }

    /**
     * A linear search over the manager's resources by name; it returns null when none matches.
     */
    static Resource find(String name) {
        for (Resource resource : resourceManager.getResources()) {
            if (resource.getName().equals(name)) {
                return resource;
            }
        }
        return null;
    }

    /**
     * Polls every 20 ms and fails with "timed out" once 10 s have passed without the condition
     * holding.
     */
    static void await(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue(System.currentTimeMillis() < end, "timed out");
            Thread.sleep(20);
        }
    }
}
