/*
 * Builds a temporary MIDlet JAR and a matching JAD file from a list of classpath-style tokens and
 * a set of JAD properties. Each constructor fills in default MIDlet attributes and then calls
 * packageClasses. That method writes the properties as the JAR manifest and, optionally, copies in
 * files, directory trees, JAR or ZIP contents, or HTTP downloads named by the tokens. It then
 * records the JAR's size and path in the properties and writes them out as the JAD. The add
 * methods share jos and currentRelativeRoot during that single pass; the results are read
 * afterwards through getJarFile and getJadFile.
 */
package com.sonyericsson.sdkme.tools;

import com.sonyericsson.sdkme.common.DeviceCommUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;

public class ClassPackager {
    /**
     * The token list: entries separated by File.pathSeparator, each one a URL, a directory or a
     * file.
     */
    String arg=null;
    Properties jadProperties=null;
    String classname=null;
    /**
     * Both are set by packageClasses, as files created with File.createTempFile.
     */
    File jarFile,jadFile;
    /**
     * Open only while packageClasses runs and then set to null, so the add methods work only
     * inside that call.
     */
    JarOutputStream jos;
    /**
     * Absolute path of the most recent directory token; it stays set while later tokens are
     * processed.
     */
    String currentRelativeRoot;
    private ToolAssistant assistant;

    public ClassPackager(ToolAssistant toolAssistant, String str,Properties props) throws IOException {
        this(toolAssistant,str, props, true);
    }

    public ClassPackager(ToolAssistant toolAssistant, String str,Properties props, boolean bArgsAreInsturumentedClasses) throws IOException {
        assistant = toolAssistant;

        arg = str;
        jadProperties = props;

        // Only missing attributes get defaults, and the caller's Properties object itself is
        // changed; packageClasses later replaces MIDlet-Name with the temp JAR's base name in any
        // case.
        if( jadProperties.getProperty("MIDlet-Name") == null )
        {
            jadProperties.setProperty("MIDlet-Name", "SEMCUEIdefault");
        }
        if( jadProperties.getProperty("MIDlet-Vendor") == null )
        {
            jadProperties.setProperty("MIDlet-Vendor", "Temporary IDE MIDlet");
        }
        if( jadProperties.getProperty("MIDlet-Version") == null )
        {
            jadProperties.setProperty("MIDlet-Version", "9.9.9");
        }

        assistant.log("ClassPackager arguments: "+arg, 0);
        assistant.log("ClassPackager jad-properties: "+jadProperties, 0);

        // Classes are copied only when the flag is false; when it is true, the JAR holds only the
        // manifest.
        packageClasses(!bArgsAreInsturumentedClasses);
    }

    public ClassPackager(ToolAssistant toolAssistant, String path,String name) throws IOException {
        this(toolAssistant,path, name, true);
    }

    public ClassPackager(ToolAssistant toolAssistant, String p, String n, boolean bArgsAreInsturumentedClasses) throws IOException {
        assistant = toolAssistant;

        arg=p;
        Properties props=new Properties();
        props.setProperty("MIDlet-Name", "SEMCUEIdefault");
        props.setProperty("MIDlet-Vendor", "Temporary IDE MIDlet");
        props.setProperty("MIDlet-Version","9.9.9");
        // The value is the simple name, an empty field, then the full name: n = "pkg.Hello" gives
        // "Hello, , pkg.Hello". A name with no dot yields the whole name twice, since lastIndexOf
        // returns -1.
        props.setProperty("MIDlet-1",n.substring(n.lastIndexOf('.')+1)+", , "+n);
        jadProperties=props;

        assistant.log("ClassPackager(" + p + ", " + n, 0);
        assistant.log(" properties: "+jadProperties, 0);

        packageClasses(!bArgsAreInsturumentedClasses);
    }

    private void packageClasses(boolean bIncludeClasses) throws IOException {
        String midletName;

        assistant.log("Packaging classes. Include classes?("+bIncludeClasses+").", 0);

        if( jadProperties.getProperty("MicroEdition-Profile") == null )
        {
            jadProperties.setProperty("MicroEdition-Profile", "MIDP-1.0");
        }
        if( jadProperties.getProperty("MicroEdition-Configuration") == null )
        {
            jadProperties.setProperty("MicroEdition-Configuration", "CLDC-1.0");
        }

        jarFile = File.createTempFile("temp",".jar");
        // Temp names look like temp<digits>.jar, so cutting at the last dot gives, for example,
        // "temp123".
        midletName = jarFile.getName().substring(0, jarFile.getName().lastIndexOf("."));
        jadProperties.setProperty("MIDlet-Name",midletName);

        assistant.log("Packaging classes.: Midlet="+midletName, 0);

        jos = new JarOutputStream(new FileOutputStream(jarFile));
        try {
        // The manifest is written as the first entry. Every JAD property except the JAR URL and
        // size becomes a "key: value" line; those two are unknown until the JAR is closed.
        JarEntry je = new JarEntry("META-INF/MANIFEST.MF");
        jos.putNextEntry(je);

        // Never closed, because closing it would also close jos.
        PrintStream josPrint = new PrintStream(jos);
        Iterator it = jadProperties.entrySet().iterator();
        while(it.hasNext()) {
            Map.Entry jadProperty = (Map.Entry)it.next();
            if(!((String)jadProperty.getKey()).equals("MIDlet-Jar-URL") &&
               !((String)jadProperty.getKey()).equals("MIDlet-Jar-Size")) {

                assistant.log("Packaging classes.: jad entries. key=" + (String)jadProperty.getKey() + " value=" + (String)jadProperty.getValue(), 0);
                josPrint.println((String)jadProperty.getKey() + ": " + (String)jadProperty.getValue());
            }
        }

        if(bIncludeClasses) {
            // StringTokenizer skips empty tokens, so a doubled separator adds nothing.
            StringTokenizer st = new StringTokenizer(arg,File.pathSeparator);
            while(st.hasMoreTokens()) {
                String fname = st.nextToken();
                assistant.log("Packaging classes.: fileName="+fname, 0);

                try {
                    //first try if it is real url
                    URL fileURL = new URL(fname);

                    if (fileURL.getProtocol().startsWith("http"))
                    {
                        // This is a real HTTP URL. Probably JAR/zip file. But at least something that needs to be downloaded
                        assistant.log("Packaging classes.: Got a real http URL. Downloading to temporary file...", 0);

                        HttpURLConnection urlConnection = (HttpURLConnection)fileURL.openConnection();

                        // The download goes to a semc_midlet_*.jar file in java.io.tmpdir; because
                        // of that suffix, addFile tries to open it as an archive first.
                        File tempFile = File.createTempFile("semc_midlet_", ".jar",
                                                            new File(System.getProperty("java.io.tmpdir")));
                        BufferedOutputStream bufferedOutputStream =
                            new BufferedOutputStream(new FileOutputStream(tempFile));
                        try {
                        BufferedInputStream bufferedInputStream =
                            new BufferedInputStream(urlConnection.getInputStream());
                        try {

                        // Copies in 128-byte chunks until read returns -1.
                        byte[] buf = new byte[128];
                        int nChar = 0;
                        while ((nChar = bufferedInputStream.read(buf)) != -1) {
                            bufferedOutputStream.write(buf, 0, nChar);
                        }
                        bufferedOutputStream.flush();
                        } finally {
                            bufferedInputStream.close();
                        }
                        } finally {
                        bufferedOutputStream.close();
                        }

                        // addFile runs only after both streams are closed, so it sees the complete
                        // download.
                        addFile(tempFile);
                        continue;
                    }
                    else if(fileURL.getProtocol().startsWith("file"))
                    {
                        assistant.log("Packaging classes.: URL which is a file. fileURL=" + fileURL, 0);

                        String tmpFileStr;
                        // getFile gives the URL's path part, e.g. file:/tmp/a.jar gives
                        // /tmp/a.jar; an empty path is rejected.
                        tmpFileStr = fileURL.getFile();
                        if(tmpFileStr != null && !tmpFileStr.isEmpty())
                        {
                            addFile(new File(tmpFileStr));
                            continue;
                        }
                        else
                        {
                            assistant.log("Failed to add file URL: " + fileURL , 3);

                            throw new IOException("Packaging classes.: Malformed URL for file: " + fileURL);
                        }
                    }
                }
                catch (MalformedURLException mue) {
                    // No URL protocol found. Continue with just a plain file.
                    File localFile = createFile(fname);
                    // A directory is added recursively, with entry names relative to the directory
                    // itself, so dir/a/B.class becomes a/B.class.
                    if(localFile.isDirectory()) {
                        currentRelativeRoot = localFile.getAbsolutePath();
                        processDirectory(localFile);
                    }
                    else {
                        assistant.log("Packaging classes.: Adding a plain file. localFile="+localFile, 0);

                        addFile(localFile);
                    }
                }
                catch (IOException ioe) {
                    // Any IOException for a token stops packaging; the finally below still closes
                    // jos, but no JAD is written.
                    assistant.getLogger().log("Failed to include classes while packaging classes. Exception=" + ioe , 0);
                    throw ioe;
                }
            }
        }

        } finally {
        jos.close(); jos=null;
        }

        // The size is read after close, so it covers the whole finished archive.
        String jarSize = String.valueOf(jarFile.length());

        jadProperties.setProperty("MIDlet-Jar-Size",jarSize);
        // The JAR URL is stored as a plain absolute file path.
        jadProperties.setProperty("MIDlet-Jar-URL",jarFile.getAbsolutePath());

        jadFile = File.createTempFile("temp",".jad");

        assistant.log("Packaging classes.: Writing jad from properties. jadProperties=" + jadProperties + " jadFile=" + jadFile, 0);

        // The JAD gets every property, including the size and URL that were left out of the
        // manifest.
        DeviceCommUtils.writeJadFromProperties(jadProperties, jadFile);

        assistant.log("Packaging classes finnished!", 0);
    }

    private File createFile(String str){
        // If nothing exists at the literal path, the string is tried as a URL and its path part is
        // used; a string that is neither gives back the non-existent File.
        File f = new File(str);

        if(!f.exists()) {
            try {
                URL fURL = new URL(str);

                f = new File(fURL.getFile());

            } catch (MalformedURLException e) {
                assistant.log("Packaging classes. MalformedURLException:"+e, 3);
            }
        }

        return f;
    }

    private void processDirectory(File f) throws IOException{
        // Walks the tree depth-first, and every file it reaches is named relative to
        // currentRelativeRoot by getOffsetPath.
        File[] subFiles=f.listFiles();
        for(int i=0;i<subFiles.length;i++) {
            if(subFiles[i].isDirectory()) {
                processDirectory(subFiles[i]);
                continue;
            }
            assistant.log("Recursively adding a plain file. File="+subFiles[i], 0);

            addFile(subFiles[i]);
        }
    }

    private void addFile(File fileToAdd) throws IOException{
        assistant.log("Adding file: File=" + fileToAdd, 0);

        // Files ending in .jar or .zip, in any case, are expanded into their entries; if ZipFile
        // cannot open one, it is stored whole as a plain file.
        if(DeviceCommUtils.getFileExtension(fileToAdd).equalsIgnoreCase("jar") || DeviceCommUtils.getFileExtension(fileToAdd).equalsIgnoreCase("zip")) {
            try {
                ZipFile zf = new ZipFile(fileToAdd);
                try {
                    assistant.log("Adding zip/jar: File=" + zf.getName(), 0);

                    addZip(zf);
                } finally {
                    zf.close();
                }
                return;
            } catch(ZipException ze) {
                // Not a readable archive, add it as a plain file instead
            }
        }

        // putNextEntry throws ZipException for a name already written, so a file whose entry name
        // repeats an earlier one is logged and skipped.
        JarEntry je = new JarEntry(getOffsetPath(fileToAdd));

        try {
            jos.putNextEntry(je);
        } catch(ZipException ze) {
            assistant.log("This file(" + fileToAdd + ") couldn't be added. ZipException=" + ze, 2);
            return;
        }
        FileInputStream fis=new FileInputStream(fileToAdd);
        try {
            addInputStream(fis);
        } finally {
            fis.close();
        }

        assistant.log("Adding file done!", 0);
    }

    private void addZip(ZipFile zf) throws IOException{
        Enumeration en=zf.entries();
        while(en.hasMoreElements()) {
            ZipEntry ze=(ZipEntry)en.nextElement();
            // Only file entries are copied; directory entries are dropped.
            if(ze.isDirectory()) continue;
            JarEntry je = new JarEntry(ze.getName());
            try {
                // Entries from all archives share one namespace, so the first source of a name
                // wins, and an archive's own META-INF/MANIFEST.MF loses to the one written first.
                jos.putNextEntry(je);
            } catch(ZipException e) {   //ignore duplicate entries
                continue;
            }
            addInputStream(zf.getInputStream(ze));
        }
    }

    private void addInputStream(InputStream is) throws IOException{
        int b;
        // Copies one byte at a time into the current jos entry until read returns -1.
        b=is.read();
        while(b!=-1) {
            jos.write(b);
            b=is.read();
        }
    }

    /**
     * A file under currentRelativeRoot, which is set only when a directory token is processed,
     * is named relative to it, any other file by its own name. The +1 drops the separator.
     */
    private String getOffsetPath(File f) {
        String str=f.getAbsolutePath();
        // For example, root /w/out and file /w/out/a/B.class give a/B.class, while a file
        // elsewhere, such as /tmp/x.png, gives x.png.
        str=currentRelativeRoot!=null && str.startsWith(currentRelativeRoot+File.separator)
            ? str.substring(currentRelativeRoot.length()+1) : f.getName();
        // JAR entry names use '/' whatever the platform separator is.
        str=str.replace(File.separatorChar,'/');
        return str;
    }

    /**
     * Both temporary files stay on disk, since nothing here deletes them.
     */
    public File getJarFile(){
        return jarFile;
    }

    public File getJadFile(){
        return jadFile;
    }

}
