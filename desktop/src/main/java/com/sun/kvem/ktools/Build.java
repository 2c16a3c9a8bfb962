package com.sun.kvem.ktools;

import com.sun.kvem.environment.Debug;
import com.sun.kvem.environment.PropertiesFile;
import com.sun.kvem.environment.Resources;
import com.sun.kvem.environment.ToolkitDirs;
import com.sun.kvem.toolbar.BuildSettings;
import com.sun.kvem.toolbar.EAPI;
import com.sun.kvem.toolbar.MainWindow;
import com.sun.kvem.toolbar.ProjectSettings;
import com.sun.kvem.util.FileUtils;
import com.sun.kvem.util.ToolkitResources;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.Vector;

/**
 * Build jad, jar, and manifest files from source java files using javac
 * and preverify.
 */

class Build {

    /**
     * The project folders below are resolved against the jad's grandparent, e.g.
     * project/bin/app.jad gives project/src.
     */
    public final String SRC_DIR = "src";
    public final String RES_DIR = "res";
    public final String BIN_DIR = "bin";
    public final String LIB_DIR = "lib";
    public final String EXT_DIR = "ext";
    public final String TMPLIB_DIR  = "tmplib";

    private final PropertiesFile jad;

    private final File sourceDir;
    private final File resDir;
    private final File tmpClassDir;
    private final File classDir;
    private final File appDir;
    private final File libDir;
    private final File plgDir;
    private final File extDir;
    private final File tmplibDir;
    private final File genericLibDir;
    private final File genericTmplibDir;

    private File jadFilename;
    private final File jarFilename;
    private final String classPath;
    private final String encoding;
    private File manifestFile;

    private static final Debug debug = Debug.create(Build.class);
    private boolean verbose =
        Resources.getResources().getBoolean("verbose", false);
    /**
     * Static, so the value set by the last constructed Build is the one every instance reads.
     */
    public static boolean obfuscate = false;
    public String emptyAPI = null;
    private boolean batch = false;
    private boolean deploy;

    /**
     * Build without obfuscation and with the default encoding
     */
    Build(File jadFile, String classPath, boolean deploy) throws IOException {
        this(jadFile, classPath, deploy, false, null, null);
    }

    Build(File jadFilename, String classPath, boolean deploy,
            boolean obfuscate, String emptyAPI, String encoding)
        throws IOException
    {
        this.jadFilename = jadFilename;
        this.classPath = classPath;
        this.deploy = deploy;
        this.obfuscate = obfuscate;
        this.emptyAPI = emptyAPI;
        this.encoding = encoding;

        // Find the default paths
        sourceDir = new File(jadFilename.getParentFile().getParent(), SRC_DIR);
        resDir = new File(jadFilename.getParentFile().getParent(), RES_DIR);
        appDir = new File(jadFilename.getParentFile().getParent(), BIN_DIR);
        libDir = new File(jadFilename.getParentFile().getParent(), LIB_DIR);
        plgDir = new File(ToolkitDirs.API);
        extDir = new File(ToolkitDirs.API + EXT_DIR);
        // local and generic tmplib dir
        tmplibDir = new File(jadFilename.getParentFile().getParent(), TMPLIB_DIR);
        // The generic lib and tmplib folders sit one level above the project folder and are shared
        // by all projects.
        genericLibDir = new File(jadFilename.getParentFile().getParentFile().getParent(), LIB_DIR);
        genericTmplibDir = new File(jadFilename.getParentFile().getParentFile().getParent(), TMPLIB_DIR);
        
        // Batch mode, set with -Dktools.batch=true, skips every MainWindow progress update.
        batch = "true".equals(System.getProperty("ktools.batch"));

        // Get jad properties
        appDir.mkdirs();
        String name = jadFilename.getName();
        // lastIndexOf keeps earlier dots, so "my.app.jad" gives the jar name "my.app.jar". A name
        // without a dot gets ".jad" and ".jar" appended.
        int dotIdx = name.lastIndexOf(".");
        if (dotIdx < 0) {
            this.jadFilename = new File(appDir, name + ".jad");
        }
        manifestFile = new File(appDir, "MANIFEST.MF");
        jad = BuildSettings.getInstance().load(jadFilename, manifestFile);
        // The jar is named after the jad
        jarFilename = new File(
                appDir, (dotIdx < 0 ? name : name.substring(0, dotIdx)) + ".jar");

        // build project in tmp folders
        tmpClassDir = new File(jadFilename.getParentFile().getParent(), "tmpclasses");
        classDir = new File(jadFilename.getParentFile().getParent(), "classes");

        tmpClassDir.mkdirs();
        classDir.mkdirs();
    }

    /**
     * Start build process
     */
    void build() throws ExecutionException, InterruptedException {
        // preverify libraries first
        preverifyLibs();

        compile();
        if (!deploy || !obfuscate)
            preverify();

        if (deploy) {
            // jar() reads eapiLibraries, which compile() sets, so compile must run first.
            jar();

            // obfuscate build (in deploy mode only)
            if (obfuscate) {
                try {
                    new Obfuscate(batch, classPath, emptyAPI, jadFilename,
                            jarFilename, manifestFile).obfuscation();
                } catch (IOException e) {
                    throw new ExecutionException(e.getMessage());
                }
            }

            //Create JAD
            jad();
        }
    }

    /**
     * libraries list for current project
     */
    Vector eapiLibraries = null;

    /**
     * Compile all source files.
     * <p>
     * The class path is made of the libraries found in the project's and
     * the generic tmplib directories and the EAPI libraries of the project;
     * the boot class path is the given class path.
     * <p>
     * If no source files are found, an ExecutionException is thrown.
     */
    void compile() throws ExecutionException, InterruptedException {

        if (!batch) {
            // Update the progress, 10% of the way
            MainWindow.updateBuildProgress(ToolkitResources.getString(
                    "COMPILING"), 10);
        }
        // Find the source files, as determined using the default or
        // project structure
        String sources[] = Finder.listSources(sourceDir, true);
        if (sources == null || sources.length == 0) {
            throw new ExecutionException(ToolkitResources.getString(
                    "NO_SOURCES_TO_COMPILE"));
        }
        debug.println(1, ToolkitResources.getString("CLASS_PATH_IS") +
                " {0}", classPath);
        // Falls back to project.properties in the project folder, but only if the settings
        // singleton has not been loaded yet.
        if (!ProjectSettings.getInstance().isLoaded()) {
            File tmpFile = new File(tmplibDir.getParentFile(), "project.properties");
            ProjectSettings.getInstance().load(tmpFile.toString());
        }
        eapiLibraries = EAPI.parseEAPIProjectProperty(ProjectSettings.getInstance().getProperty("eapi"));
        File tmplibDirs[] = {tmplibDir, genericTmplibDir};
        // Each getClassPath result begins with classPath, so classPath appears twice in the joined
        // -classpath value. Only the EAPI libraries named in the project are taken from plgDir and
        // extDir.
        String[] javacArgs =
            {"-bootclasspath", classPath,
             "-source", "1.3",
             "-target", "1.3",
             "-d", tmpClassDir.toString(),
             "-classpath",
             getClassPath(tmplibDirs) + File.pathSeparator +
             getClassPath(new File[] {plgDir, extDir}, EAPI.toStringArray(eapiLibraries))
            };

        StringArray args = new StringArray();
        if (deploy) {
            // Deploy builds carry no debug information.
            args.append("-g:none");
        } else {
            args.append("-g");
        }

        if (encoding != null) {
            args.append( new String[]{"-encoding", encoding} );
        }

        // The options must come before the source files, because javac takes the file names last.
        args.append(javacArgs);
        args.append(sources);

        debug.println(1, "javac {0}",  args);

        // Update the progress, 20% of the way
        if (!batch) {
            MainWindow.updateBuildProgress(ToolkitResources.getString(
                    "COMPILING"), 20);
        }
        // Compile the things!
        Compiler.compile(args.toStringArray(), deploy, classDir);
        // Update the progress, 50% of the way
        if (!batch) {
            MainWindow.updateBuildProgress(ToolkitResources.getString(
                    "FINISHED_COMPILING"), 50);
        }
    }

    /**
     * Preverify output.
     */
    void preverify() throws ExecutionException, InterruptedException {

        // Update the progress, 60% of the way
        if (!batch) {
            MainWindow.updateBuildProgress(ToolkitResources.getString(
                "PREVERIFYING"), 60);
        }
        File tmplibDirs[] = {tmplibDir, genericTmplibDir};
        // EAPI library inclusion
        if (!ProjectSettings.getInstance().isLoaded()) {
            File tmpFile = new File(tmplibDir.getParentFile(), "project.properties");
            ProjectSettings.getInstance().load(tmpFile.toString());
        }
        String config = ProjectSettings.getInstance().getConfiguration();
        eapiLibraries = EAPI.parseEAPIProjectProperty(ProjectSettings.getInstance().getProperty("eapi"));
        String args[] = {"-nofinalize", "-nonative",
                         "-classpath", getClassPath(tmplibDirs) + File.pathSeparator +
                                       getClassPath(new File[] {plgDir, extDir}, EAPI.
                                                    toStringArray(eapiLibraries)),
                         "-target",  config,
                         "-d",  classDir.toString(),
                         tmpClassDir.toString()};

        // use -nofp flag for CLDC1.0 projects
        if ("CLDC1.0".equals(config)) {
            // The args are copied into an array one element longer, so that -nofp is the first
            // argument.
            String[] nofpArgs = new String[1 + args.length];
            nofpArgs[0] = "-nofp";
            System.arraycopy(args, 0, nofpArgs, 1, args.length);
            args = nofpArgs;
        }

        debug.println(1, "Preverifying with arguments {0}", args);
        // A true result is passed on by setting this thread's interrupt flag rather than by
        // throwing.
        if (Preverifier.preverify(args)) {
            Thread.currentThread().interrupt();
        }
        // Update the progress, 70% of the way
        if (!batch) {
            MainWindow.updateBuildProgress(ToolkitResources.getString(
                "FINISHED_PREVERIFYING"), 70);
        }
    }

    /**
     * Run the "jar" command, each argument with its own -C directory
     */
    private void doJar(String cmd, String file, String[] dirs,
                       String[] args, String manifest) throws ExecutionException {
        StringArray array = new StringArray();
        array.append(cmd);
        array.append(file);
        if (manifest != null) {
            array.append(manifest);
        }
        // dirs and args are used pairwise, so they must be at least as long as each other. Each
        // pair becomes "-C dir entry".
        for (int i = 0; i < args.length; i++) {
            array.append("-C");
            array.append(dirs[i]);
            array.append(args[i]);
        }
        debug.println(1, "jar {0}", array);
        Jar.jar(array.toStringArray());
    }

    /**
     * Collect a *.java pattern for every subdirectory
     */
    private void findDirs(File dir, LinkedList dirList) {
        if (dir.exists()) {
            File[] files = dir.listFiles();
            for (int i = 0; i < files.length; i++) {
                if (files[i].isDirectory()) {
                    dirList.add(files[i].getAbsolutePath()+File.separator+
                            "*.java");
                    // Recurses to any depth. The starting folder itself gets no pattern.
                    findDirs(files[i], dirList);
                }
            }
        }
    }

    /**
     * Build JAR file from preverified classes
     */
    void jar() throws ExecutionException, InterruptedException {
        // Update the progress, 80% of the way
        if (!batch) {
            if (!obfuscate) {
                MainWindow.updateBuildProgress(ToolkitResources.getString(
                    "JARing"), 80);
            }
            else {
                MainWindow.updateBuildProgress(ToolkitResources.getString(
                    "JARing"), 55);
            }
        }
        // get resource files
        String[] resources = Finder.listResources(resDir, true);
        // Slot 0 holds the class folder. Slots 1 to n hold one resource each.
        String[] entries = new String[resources.length + 1];
        String[] dirs = new String[resources.length + 1];

        // The +1 also drops the separator. For example, resDir "/p/res" gives 7, so
        // "/p/res/img/a.png" becomes "img/a.png".
        int prefixLen = resDir.getAbsolutePath().length() + 1;
        // First, add the whole directory, then each file by itself
        entries[0] = ".";
        for (int i = 0; i < resources.length; i++) {
            entries[i + 1] = resources[i].substring(prefixLen);
        }

        // classes come from tmpClassDir when obfuscating, otherwise from classDir;
        // resources come from resDir
        if (obfuscate && deploy)
            dirs[0] = tmpClassDir.toString();
        else
            dirs[0] = classDir.toString();

        // Each resource is added from resDir under its relative path, giving "-C resDir
        // img/a.png".
        Arrays.fill(dirs, 1, dirs.length,
                resDir.getAbsolutePath());

        // generate JAR
        doJar("cfm", jarFilename.toString(), dirs, entries,
               manifestFile.getAbsolutePath());

        JarBuffer buf = null;
        // append tmplibs and platform libraries (tmplib)
        try {
            // Libraries are merged in this order: bundled EAPI libraries, then this project's
            // tmplib, then the generic tmplib.
            buf = new JarBuffer(jarFilename);
            // this project's tmp lib dir
            File[] tmpLibraries = Finder.listLibraryFiles(tmplibDir, false);
            // bundled EAPI libraries
            File[] pltLibraries = EAPI.toFileArray(extDir, EAPI.getBundledOnly(eapiLibraries));
            if (pltLibraries != null) {
                for (int i = 0; i < pltLibraries.length; i++) {
                    debug.println(2, "Append eapi lib {0} to {1}",
                            pltLibraries[i].getAbsolutePath(),
                            jarFilename.getAbsolutePath());
                    buf.update(pltLibraries[i]);
                }
            }

            if (tmpLibraries != null) {
                for (int i = 0; i < tmpLibraries.length; i++) {
                    debug.println(2, "Append {0} to {1}",
                            tmpLibraries[i].getAbsolutePath(),
                            jarFilename.getAbsolutePath());
                   buf.update(tmpLibraries[i]);
                }
            }
            // add tmp libs from global non project dir
            tmpLibraries = Finder.listLibraryFiles(genericTmplibDir, false);
            if (tmpLibraries != null) {
                for (int i = 0; i < tmpLibraries.length; i++) {
                    debug.println(2, "Append {0} to {1}",
                        tmpLibraries[i].getAbsolutePath(),
                        jarFilename.getAbsolutePath());
                    buf.update(tmpLibraries[i]);
                }
            }
        } catch (IOException e) {
            // An IOException is printed and stops the build before the jad is written.
            e.printStackTrace();
            throw new ExecutionException(e.getMessage());
        } finally {
            try {
                if (buf != null)
                    buf.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (!obfuscate || !deploy) {
            System.out.println(ToolkitResources.getString("WROTE") +
                    " " + jarFilename);
        }
    }

    /**
     * Generate JAD file
     */
    void jad() throws ExecutionException, InterruptedException {
        // Update the progress, 90% of the way
        if (!batch) {
            MainWindow.updateBuildProgress(ToolkitResources.getString(
                    "GENERATING_JAD"), 90);
        }
        // Uses the jar's size on disk at this moment, so the jar must be complete first.
        BuildSettings.getInstance().setSize(jad, jarFilename.length());
        try {
            BuildSettings.getInstance().save(jad, jadFilename, manifestFile);
            System.out.println(ToolkitResources.getString("WROTE") +
                    " " + jadFilename);
        } catch (IOException e) {
            System.err.println(e);
            // The cause is printed to stderr. Only a generic message is passed on.
            throw new ExecutionException(
                    ToolkitResources.getString("CANNOT_WRITE_JAD") +
                    jadFilename);
        }
        // Update the progress, 100% of the way
        if (!batch) {
            MainWindow.updateBuildProgress(ToolkitResources.getString(
                    "DONE"), 100);
        }
    }

    /**
     * Preverify platform and local libraries
     */
    void preverifyLibs() throws ExecutionException {
        //Preverify platform (global) libraries
        File[] tmpGlobalLibs = {genericLibDir};
        // The generic libraries are synced before the project's own libraries.
        preverifyLibs(genericLibDir, genericTmplibDir);
        //Preverify local projects libraries
        File[] tmpLocalLibs = {libDir, genericLibDir};
        preverifyLibs(libDir, tmplibDir);
    }


    /**
     *  Preverify libraries of the source library directory into the
     *  destination library directory.
     *
     *  @param srcLibDir source library directory
     *  @param destLibDir destination library directory
     */
    private void preverifyLibs(File srcLibDir, File destLibDir)
            throws ExecutionException {
        // Is there already a destination lib dir?
        if (!destLibDir.exists()) {
            // Then create it
            destLibDir.mkdir();
        } else { // Is the destination lib dir a directory?
            if (!destLibDir.isDirectory()) { //No
                throw new IllegalArgumentException(destLibDir.getName()
                        + ToolkitResources.getString("IS_NOT_DIR"));
            }
        }
        // Get the list of source libraries
        File[] srcFiles = Finder.listLibraryFiles(srcLibDir, false);
        // Get the list of destination libraries
        File[] destFiles = Finder.listLibraryFiles(destLibDir, false);
        // If either listing is null, nothing is deleted or preverified.
        if (srcFiles == null || destFiles == null) {
            return;
        }
        // Walk through the destination libraries
        for (int i = 0; i < destFiles.length; i++) {
            boolean found = false;
            // Check whether it still exists in the source lib list
            for (int j = 0; j < srcFiles.length; j++) {
                if (destFiles[i].getName().equals(srcFiles[j].getName())) {
                    found = true;
                }
            }
            // Delete libraries that are no longer in the source lib directory
            if (!found) {
                // Keeps the destination an exact mirror: a library removed from the source is also
                // removed here.
                destFiles[i].delete();
            }
        }
        // Walk through the source libraries
        for (int i = 0; i < srcFiles.length; i++) {
            boolean preverify = true;

            for (int j = 0; j < destFiles.length; j++) {
                // No preverification is needed if the destination library
                // of the same name is newer than the source library.
                if (srcFiles[i].getName().equals(destFiles[j].getName())) {
                    // Strictly older only. A library with an equal timestamp is preverified again.
                    if (srcFiles[i].lastModified() <
                            destFiles[j].lastModified()) {
                        preverify = false;
                    }
                }
            }

            if (preverify) {
                createPreverifyToJar(destLibDir, srcFiles[i]);
            }
        }
    }

    /**
     *  Preverify library file and copy to jar
     * @param destDir destination directory where srcLib is copied
     * @param srcLib name of filename with full path
     */
     private void createPreverifyToJar(File destDir, File srcLib) throws ExecutionException {
        // Make a temp directory in the destination directory to extract
        // all files from the jar.
        File tmpBeforePreverify = new File(destDir.toString(), "tmpBeforePreverify");
        File tmpAfterPreverify = new File(destDir.toString(), "tmpAfterPreverify");
        tmpBeforePreverify.mkdir();
        tmpAfterPreverify.mkdir();
        // Extract  the contents
        try {
            // An extraction failure is logged and stops the library build.
            Jar.extract(srcLib, tmpBeforePreverify);
        } catch (IOException e) {
            debug.exception(1, e);
            if (!debug.level(1)) {
                FileUtils.deleteDir(tmpAfterPreverify);
                FileUtils.deleteDir(tmpBeforePreverify);
            }
            throw new ExecutionException(e.getMessage());
        }
        // Preverify to the new tmp dir
        String classPath = this.classPath;
        if (!ProjectSettings.getInstance().isLoaded()) {
            File tmpFile = new File(tmplibDir.getParentFile(), "project.properties");
            ProjectSettings.getInstance().load(tmpFile.toString());
        }
        String config = ProjectSettings.getInstance().getConfiguration();
        // Only the configured class path is used here, not the other libraries.
        String[] args = {"-nofinalize", "-nonative",
                "-classpath", classPath,
                "-target",  config,
                "-d",  tmpAfterPreverify.toString(),
                tmpBeforePreverify.toString()};

        // use -nofp flag for CLDC1.0 projects
        if ("CLDC1.0".equals(config)) {
            String[] nofpArgs = new String[1 + args.length];
            nofpArgs[0] = "-nofp";
            System.arraycopy(args, 0, nofpArgs, 1, args.length);
            args = nofpArgs;
        }

        debug.println(1, "Preverifying with arguments {0}", args);
        try {
            if (Preverifier.preverify(args)) {
                Thread.currentThread().interrupt();
            }
        } catch (ExecutionException e) {
            // At debug level 1 the temporary folders are kept so they can be inspected.
            if (!debug.level(1)) {
                // Delete this and the tmp extract directory
                FileUtils.deleteDir(tmpAfterPreverify);
                FileUtils.deleteDir(tmpBeforePreverify);
            }
            // The cause is dropped here. The new exception has no message.
            throw new ExecutionException();
        }
        // Copy the original library into the destination directory
        try {
            // The original jar is copied first, so its non-class entries survive. The "uf" update
            // below then replaces its classes with the preverified ones.
            FileUtils.copyFile(srcLib, new File(destDir, srcLib.getName()));
        } catch (IOException e) {
            // A failed copy warns and stops the library build.
            debug.warning("The copy of: " + srcLib.toString() + "failed.");
            debug.exception(1, e);
            debug.warning(e.toString() );
            if (!debug.level(1)) {
                FileUtils.deleteDir(tmpAfterPreverify);
                FileUtils.deleteDir(tmpBeforePreverify);
            }
            throw new ExecutionException(e.getMessage());
        }
        // Update the copied library with the preverified classes
        String[] updateArgs = {"uf", destDir.toString() +
            File.separator + srcLib.getName(), "-C",
            tmpAfterPreverify.toString(),
            "."};
        debug.println(1, "Jarring with arguments {0}", updateArgs);
        Jar.jar(updateArgs);
        if (!debug.level(1)) {
            // Delete the temporary directory and all its contents.
            FileUtils.deleteDir(tmpAfterPreverify);
            FileUtils.deleteDir(tmpBeforePreverify);
        }
    }

    /**
     * Search for libraries in paths listed in classPath variable
     * and add it to paths and libraries listed in array of directories
     * @param directories directories with libraries
     * @return classpath string
     */
    private String getClassPath(File[] directories) {
        return getClassPath(directories, null);
    }

    /**
     * Search for libraries in paths listed in classPath variable
     * and add it to paths and libraries listed in array of directories
     * @param directories List of directories to search libraries in
     * @param expectedLibraries List of expected libraries
     * @return classpath string
     */
    private String getClassPath(File[] directories,
                                String[] expectedLibraries) {
        // Libraries are appended after classPath and joined with the platform separator, e.g.
        // "a.jar" plus x.jar gives "a.jar:x.jar" on Unix.
        StringBuffer buf = new StringBuffer(classPath);
        for (int d = 0; d < directories.length; d++) {
            debug.println(3, "List libraries from {0}", directories[d]);
            String[] libs;
            if (expectedLibraries == null) {
                libs = Finder.listLibraries(directories[d], false);
            } else {
                libs = Finder.listLibrariesExpectedOnly(directories[d],
                         expectedLibraries, false);
            }
            // A folder that cannot be listed adds nothing.
            if (libs != null)
                for (int i = 0; i < libs.length; i++) {
                    buf.append(File.pathSeparator).append(libs[i]);
                }
        }
        return buf.toString();
    }
}
