/*
 * Parses src/main/bundle/plugin.xml and collects every element's id. It loads every class the file
 * names without initializing it and looks up every icon on the classpath. It then checks that the
 * code's view, perspective and drop adapter ids are declared. The manifest's activator must load
 * too, and the application extension's id, prefixed by the bundle's symbolic name, must give the
 * application id.
 */
package com.sonyericsson.sdkme.deviceexplorer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sonyericsson.sdkme.deviceexplorer.dnd.SDKPluginDropAdapter;
import com.sonyericsson.sdkme.fileexplorer.FileExplorerView;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.jar.Manifest;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The bundle's plugin.xml and manifest against the code: the ids the code's constants hold, and
 * every class and icon they name present in the build (a mismatch leaves a view or the start out).
 */
class BundleTest {

    /**
     * The path is relative, so it resolves against the working directory.
     */
    private static final File BUNDLE = new File("src/main/bundle");

    @Test
    void extensionsNameTheCodesIdsClassesAndIcons() throws Exception {
        Document xml = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File(BUNDLE, "plugin.xml"));
        List<String> ids = new ArrayList<String>();
        NodeList all = xml.getElementsByTagName("*");
        for (int i = 0; i < all.getLength(); i++) {
            Element e = (Element) all.item(i);
            // DOM's getAttribute returns "" for an element without an id, so ids holds empty
            // strings too.
            ids.add(e.getAttribute("id"));
            if (!e.getAttribute("class").isEmpty()) {
                // Passing false loads the class without running its static initializers; a missing
                // class throws ClassNotFoundException and fails the test.
                Class.forName(e.getAttribute("class"), false, getClass().getClassLoader());
            }
            if (!e.getAttribute("icon").isEmpty()) {
                // The icon path serves as the assertion message, naming the missing file.
                assertNotNull(getClass().getClassLoader().getResource(e.getAttribute("icon")), e.getAttribute("icon"));
            }
        }
        assertTrue(ids.contains(DeviceExplorerView.ID_VIEW));
        assertTrue(ids.contains(FileExplorerView.ID_VIEW));
        assertTrue(ids.contains(PerspectiveFactory.ID_PERSPECTIVE));
        assertTrue(ids.contains(new WorkbenchConfigurator().getInitialWindowPerspectiveId()));
        assertTrue(ids.contains(SDKPluginDropAdapter.ID));

        Manifest manifest = new Manifest(new FileInputStream(new File(BUNDLE, "META-INF/MANIFEST.MF")));
        String activator = manifest.getMainAttributes().getValue("Bundle-Activator");
        Class.forName(activator, false, getClass().getClassLoader());
        // the application's id is the bundle's symbolic name and the extension's id
        String symbolicName = manifest.getMainAttributes().getValue("Bundle-SymbolicName").split(";")[0];
        // The application element's parent is the extension element that carries the id.
        Element application = (Element) xml.getElementsByTagName("application").item(0).getParentNode();
        assertEquals("com.sonyericsson.sdkme.application", symbolicName + "." + application.getAttribute("id"));
    }
}
