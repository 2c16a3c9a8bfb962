package com.sonyericsson.sdkme.testutil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

/** Runs a program's main in its own JVM, as its README command does, and keeps what it printed. */
public class ToolRun
{
    public final int exitCode;
    public final String output;

    private ToolRun(int exitCode, String output)
    {
        this.exitCode = exitCode;
        this.output = output;
    }

    public static ToolRun run(File sdkhome, String mainClass, String... args) throws Exception
    {
        Process process = start(sdkhome, mainClass, args);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        InputStream in = process.getInputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0;)
        {
            out.write(buffer, 0, n);
        }
        if (!process.waitFor(60, TimeUnit.SECONDS))
        {
            process.destroyForcibly();
        }
        return new ToolRun(process.exitValue(), out.toString(StandardCharsets.UTF_8.name()));
    }

    /**
     * Starts the program and returns at once (output and errors on its input stream). The
     * programs it starts in turn from sdkhome/bin find the same classes in SDKME_CLASSPATH.
     */
    public static Process start(File sdkhome, String mainClass, String... args) throws Exception
    {
        List<String> command = new ArrayList<String>(Arrays.asList(
                System.getProperty("java.home") + "/bin/java", "-Dsdkhome=" + sdkhome.getAbsolutePath(),
                "-cp", System.getProperty("java.class.path"), mainClass));
        command.addAll(Arrays.asList(args));
        ProcessBuilder builder = new ProcessBuilder(command).redirectErrorStream(true);
        builder.environment().put("SDKME_CLASSPATH", System.getProperty("java.class.path"));
        Process process = builder.start();
        process.getOutputStream().close();
        return process;
    }
}
