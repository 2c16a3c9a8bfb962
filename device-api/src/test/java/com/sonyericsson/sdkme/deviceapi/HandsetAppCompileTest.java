/*
 * Compiles a MIDlet held in a string with the JDK's javac, against the boot class path in the
 * deviceapi.bootclasspath system property. The test passes only if compilation succeeds and
 * demo/Hello.class is written. The source uses lcdui, MIDlet, DeviceControl and Util3D, so a
 * member missing from any of them fails the test.
 */
package com.sonyericsson.sdkme.deviceapi;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.StringWriter;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import javax.tools.JavaCompiler;
import javax.tools.JavaFileObject;
import javax.tools.SimpleJavaFileObject;
import javax.tools.ToolProvider;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** A handset application compiled against the device API, as a handset developer compiles it. */
class HandsetAppCompileTest
{
    private static final String APP = "package demo;\n"
            + "import javax.microedition.lcdui.*;\n"
            + "import javax.microedition.midlet.MIDlet;\n"
            + "import com.nokia.mid.ui.DeviceControl;\n"
            + "import com.mascotcapsule.micro3d.v3.Util3D;\n"
            + "public class Hello extends MIDlet {\n"
            + "  protected void startApp() {\n"
            + "    Form form = new Form(\"Hello\");\n"
            // CLDC has no StringBuilder, which javac's string + needs at level 8.
            + "    form.append(new StringBuffer(\"sin 90 = \").append(Util3D.sin(1024)).toString());\n"
            + "    Display.getDisplay(this).setCurrent(form);\n"
            + "    DeviceControl.setLights(0, 100);\n"
            + "    DeviceControl.startVibra(50, 200L);\n"
            + "  }\n"
            + "  protected void pauseApp() { DeviceControl.stopVibra(); }\n"
            + "  protected void destroyApp(boolean unconditional) {}\n"
            + "}\n";

    @Test
    void midletCompilesAgainstDeviceApi(@TempDir Path out) throws Exception
    {
        // The URI path matches the package and the public class Hello; javac checks that a public
        // class's file name matches it.
        JavaFileObject source = new SimpleJavaFileObject(URI.create("string:///demo/Hello.java"),
                JavaFileObject.Kind.SOURCE)
        {
            @Override
            public CharSequence getCharContent(boolean ignoreEncodingErrors)
            {
                return APP;
            }
        };
        // This is null on a runtime without a compiler.
        JavaCompiler javac = ToolProvider.getSystemJavaCompiler();
        StringWriter messages = new StringWriter();
        // -bootclasspath replaces the JDK's platform classes, so even java.lang must come from the
        // device API path. -classpath "" keeps the test's own class path out. -Xlint:-options
        // silences javac's warnings about the old -source and -target. A missing property makes
        // List.of throw.
        boolean ok = javac.getTask(messages, null, null,
                List.of("-source", "8", "-target", "8", "-Xlint:-options", "-d", out.toString(),
                        "-bootclasspath", System.getProperty("deviceapi.bootclasspath"), "-classpath", ""),
                null, List.of(source)).call();
        // On failure, javac's diagnostics collected in messages become the assertion message.
        assertTrue(ok, messages.toString());
        assertTrue(Files.isRegularFile(out.resolve("demo/Hello.class")));
    }
}
