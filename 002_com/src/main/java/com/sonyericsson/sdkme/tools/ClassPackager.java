package com.sonyericsson.sdkme.tools;

import com.sonyericsson.sdkme.common.AppUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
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

/**
 * This class takes care of creating a properly formatted .JAR file and
 * corresponding .JAD file which can be sent to the device.
 */
public final class ClassPackager {
    
    /**
     * The directories containing the files.
     */
    String sourcePaths = null;
    
    /**
     * The base directory for all entries.
     * Will differ for each source directory added
     */
    String baseDir = null;
    
    /**
     * The properties of the .JAD file.
     */
    Properties properties = null;
    
    /**
     * The temp file.
     */
    File jarFile = null;
    
    /**
     * The temp file.
     */
    File jadFile = null;
    
    /**
     * The outputstream.
     */
    JarOutputStream jarStream = null;
    
    /**
     * Logger.
     */
    private ToolAssistant assistant = null;
    
    /**
     * Creates the class packager. Will create a .JAR with generated .MF file
     * and accompanying .JAD file.
     * @param sourcePaths The paths, if any, that should contain files to be added
     * @param jad The properties that will be used as .JAD
     * @param trace If true, no source files are added
     * @throws IOException If temp files couldn't be created
     */
    public ClassPackager(
            ToolAssistant assistant, 
            String sourcePaths, 
            Properties jad, 
            boolean trace) throws IOException{
    	
        // The caller's Properties object is changed in place. packageClasses later replaces
        // MIDlet-Name with the temp file name, so the default set here does not survive.
        this.assistant = assistant;
        this.sourcePaths = sourcePaths;
        this.properties = jad;
        
        /* Add mandatory properties */
        if(properties.getProperty("MIDlet-Name") == null)
            properties.setProperty("MIDlet-Name", "SEMCUEIdefault");
        
        if(properties.getProperty("MIDlet-Vendor") == null)
            properties.setProperty("MIDlet-Vendor", 
                    "Temporary IDE MIDlet");
        
        if(properties.getProperty("MIDlet-Version") == null)
            properties.setProperty("MIDlet-Version", "9.9.9");
        
        assistant.log(
                "ClassPackager(" + sourcePaths + ", jad)", 
                0);
        assistant.log(
                " properties: " + properties, 
                0);
        
        // With trace true the jar holds only the manifest. Both files are built inside the
        // constructor, and IOException from temp file creation propagates to the caller.
        packageClasses(!trace);
    }
    
    /**
     * Creates the class packager. Will create a .JAR with generated .MF file
     * and accompanying .JAD file.
     * @param sourcePaths The paths, if any, that should contain files to be added
     * @param mainClass The name of the applications main class.
     * @param trace If true, no source files are added
     * @throws IOException If temp files couldn't be created
     */
    public ClassPackager(
            ToolAssistant assistant, 
            String sourcePaths, 
            String mainClass, 
            boolean trace) throws IOException{
    	
    	this.assistant = assistant;
        this.sourcePaths = sourcePaths;
        
        Properties jad = new Properties();
        jad.setProperty("MIDlet-Name", "SEMCUEIdefault");
        jad.setProperty("MIDlet-Vendor", "Temporary IDE MIDlet");
        jad.setProperty("MIDlet-Version", "9.9.9");
        // Builds "name, icon, class" with the icon left empty. For example "com.x.Hello" gives
        // "Hello, , com.x.Hello". A class name without a dot is used whole.
        jad.setProperty(
                "MIDlet-1", 
                mainClass.substring(mainClass.lastIndexOf('.') + 1)
                + ", " + ", " + mainClass);
        
        this.properties = jad;
        
        assistant.log(
                "ClassPackager(" + sourcePaths + ", " + mainClass, 
                0);
        assistant.log(
                " properties: " + properties, 
                0);
        
        packageClasses(!trace);
    }
    
    /**
     * This will zip up the .JAR and .MF file and also create the .JAD file. The
     * result is two temporary files that can be accessed with the get()- 
     * methods in the class.
     * @param addsources True, if the source files should be included
     */
    private final void packageClasses(boolean addsources) throws IOException {
        
        // Steps: fixed profile and configuration, temp jar, manifest, sources, then size, URL and
        // the jad. The jad is written last because it needs the finished jar's length.
        assistant.log(
                "ClassPackager.packageClasses("
                + addsources + ") called.",
                0);

        
        
        // Add default Configuration & Profile
        properties.setProperty(
                "MicroEdition-Profile", 
                "MIDP-1.0");
        // These two values always overwrite anything the caller supplied.
        properties.setProperty(
                "MicroEdition-Configuration", 
                "CLDC-1.0"); 
        
        /** 1. Create the .JAR file */
        jarFile = File.createTempFile("temp", ".jar");
        
        // Name of the .JAR file without its suffix
        String nosuffixName = jarFile.getName().substring(0, 
                jarFile.getName().lastIndexOf("."));

        // The MIDlet name follows the name of the .JAR file
        properties.setProperty("MIDlet-Name", nosuffixName);
        // MIDlet-Name now follows the temp file, so "temp12345.jar" gives "temp12345".
        jarStream = new JarOutputStream(new FileOutputStream(jarFile));
        try {

        /** 2. Create the manifest file */
        JarEntry manifestEntry = new JarEntry("META-INF/MANIFEST.MF");
		// The manifest entry is written first, so a META-INF/MANIFEST.MF found in the sources is
		// rejected as a duplicate and skipped.
		jarStream.putNextEntry(manifestEntry);
		
        // write the properties to the manifest entry
        PrintStream ps = new PrintStream(jarStream);
        // The manifest gets every jad property set so far. MIDlet-Jar-Size and MIDlet-Jar-URL are
        // added later and appear only in the jad.
        for(Iterator i = properties.entrySet().iterator(); i.hasNext();){
            Map.Entry entry = (Map.Entry)i.next();
            ps.println(
                    (String) entry.getKey() 
                    + ": " 
                    + (String)entry.getValue());
        }

        /** 3. Write the classfiles from each source path to the .JAR */
        if(addsources){
            // Go through the source paths (delimited by ;) and add all files
            // and directories (and subsequent files) to the zip
            StringTokenizer stok = new StringTokenizer(sourcePaths, ";");
            // Entry names are made relative to the most recent directory token, which resets
            // baseDir.
            while(stok.hasMoreTokens()) {
                File file = new File(stok.nextToken());
                if(file.isDirectory()) {
                    baseDir = file.getAbsolutePath();
                    addDirectory(file);
                } else {
                    addFile(file);
                }
            }
        }
        } finally {
            // Closing finishes the archive, so the length read next is the final size.
            jarStream.close();
        }

        /** 4. Add info about the size in bytes and the URL of the Jar file */
        properties.setProperty(
                "MIDlet-Jar-Size", 
                ((Long)jarFile.length()).toString());
        // The URL is a local absolute path, not a network address.
        properties.setProperty(
                "MIDlet-Jar-URL", 
                jarFile.getAbsolutePath());

        /** 5. Construct .JAD file */
        jadFile = File.createTempFile("temp", ".jad");
        // The jad is written after size and URL were added, so it holds every property.
        AppUtils.writeProperties(properties, jadFile);
    }

    /**
     * Write all files of a directory (or a subdirectory) to the .JAR.
     * @param dir A File object representing a directory to write to JAR
     */
    private final void addDirectory(File dir) throws IOException {
       // Walks depth first, adding files from each subdirectory as it is reached.
       File allFiles[] = dir.listFiles();
        for(int i = 0; i < allFiles.length; i++)
            if (allFiles[i].isDirectory())
                addDirectory(allFiles[i]);
            else {
                addFile(allFiles[i]);
            }
    }

    /**
     * Writes a File to the .JAR wrapped in a JarEntry and copies the
     * contents.
     * @param file The File object to write to .JAR.
     */
    private final void addFile(File file) throws IOException {
        // If it's a .jar or .zip, copy its entries instead
        if(AppUtils.getExtension(file).equalsIgnoreCase("jar")
           || AppUtils.getExtension(file).equalsIgnoreCase("zip")) {
            // A jar or zip source is merged entry by entry. If it cannot be opened as a zip, it is
            // added as a plain file instead.
            try {
                ZipFile zip = new ZipFile(file);
                try {
                    addZipEntries(zip);
                } finally {
                    zip.close();
                }
                return;
            } 
            catch(ZipException e) {}
        }

        // Fit the file into a JarEntry and put into .JAR
        JarEntry entry = new JarEntry(entryName(file));
        // putNextEntry throws for a duplicate name, so the first file with a given entry name wins
        // and later ones are skipped.
        try {
            jarStream.putNextEntry(entry);
        } catch (ZipException e) {
            return;
        }

        // open inputstream from File  and copy the contents to the .JAR file
        FileInputStream stream = new FileInputStream(file);
        try {
            copyStream(stream);
        } finally {
            stream.close();
        }
    }

    /**
     * Gather and write all entries of a zip file to the Jar
     * @param zip and opened ZipFile
     */
    private final void addZipEntries(ZipFile zip) throws IOException {
        // copy each entry from the zip file to the jar file
        Enumeration entries = zip.entries();
        while(entries.hasMoreElements()) {
            ZipEntry entry = (ZipEntry)entries.nextElement();
            // Only file entries are copied. Directories are implied by the entry names.
            if(entry.isDirectory()) {
                continue;
            }

            JarEntry jarEntry = new JarEntry(entry.getName());
            try {
                jarStream.putNextEntry(jarEntry);
            } catch (ZipException e) {
                // The duplicate rule here matches addFile: the first entry with a name wins.
                continue;    // The file already exists in the jar
            }

            InputStream in = zip.getInputStream(entry);
            try {
                copyStream(in);
            } finally {
                in.close();
            }
        }
    }

    /**
     * Copy all bytes from an InputStream to the currently opened JarEntry
     * @param is The InputStream
     */
    private final void copyStream(InputStream is) throws IOException {

        // Copies one byte at a time until read returns -1.
        int c = is.read();

        while(c != -1) {
            jarStream.write(c);
            c = is.read();
        }

    }

    /**
     * Gets the correctly formatted entry name.
     */
    private final String entryName(File file) {
        // The +1 drops the separator after baseDir. For example baseDir "/src" and file
        // "/src/a/B.class" give "a/B.class". A file outside baseDir, or given before any
        // directory, is named by its own name. Windows backslashes become '/' as zip names require.
        String entry = file.getAbsolutePath();
        entry = baseDir != null && entry.startsWith(baseDir + File.separator)
                ? entry.substring(baseDir.length() + 1) : file.getName();
        return entry.replace(File.separatorChar, '/');
    }
    
    /**
     * Returns a reference to the temporary assigned file.
     */
    public final File getJarFile(){
        // Set by packageClasses during construction, so it is non-null once construction
        // succeeded.
        return jarFile;
    }
    /**
     * Returns a reference to the temporary assigned file.
     */
    public final File getJadFile(){
        return jadFile;
    }
}
