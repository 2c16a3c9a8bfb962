/*
 * Builds a catalog of names mapped to content from a list of directories, files and URLs, then
 * serves that content to clients over a TCP server socket. The constructor finishes the whole
 * catalog scan before it opens the socket. run then accepts one connection at a time and parses an
 * XML request. It answers a getFile request with a four-byte big-endian length followed by the raw
 * bytes. Archive members and plain files share one catalog map, each wrapped in a ZipSource whose
 * ready flag tells run which of its fields to read.
 */
package com.sonyericsson.sdkme.tools;

import com.sonyericsson.sdkme.common.CommonUtils;
import com.sonyericsson.sdkme.common.XMLParser;
import com.sonyericsson.sdkme.common.XmlNode;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.net.URL;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

/**
 * Catalogues files from directories and archives and serves them to the
 * device over a server socket.
 */
public final class FileLoader implements Runnable {

    /**
     * Bound in the constructor; run blocks on it for each new connection.
     */
    private ServerSocket serverSocket;
    /**
     * Entries are separated by the platform path separator, for example res:app.jar on Unix, and
     * each entry may be a file, a directory or a URL.
     */
    private String paths;
    private ToolAssistant assistant;
    /**
     * Absolute path of the most recently scanned directory token. It stays set after that scan, so
     * plain-file tokens that come later are also named relative to it when they lie beneath it.
     */
    private String rootDir;
    /**
     * Maps the slash-separated name a client asks for to its ZipSource. A later entry with the
     * same name replaces the earlier one.
     */
    private Map catalog = new HashMap();
    /**
     * Keeps the accept loop in run going; set only once the socket has opened.
     */
    private boolean running = false;

    /**
     * Catalogs everything first, so requests can be answered as soon as the socket exists. A
     * missing or non-numeric port.odcl property becomes an IOException, and a value of 0 lets the
     * system pick a free port, which is why the bound port is logged.
     */
    public FileLoader(ToolAssistant assistant, String paths) throws IOException {

        this.assistant = assistant;
        this.paths = paths;

        assistant.log("FileLoader paths:" + paths, 0);

        loadCatalog();

        assistant.log("FileLoader paths:" + paths + " Catalog:" + this.catalog, 0);

        // create server socket for the service
        int port = 0;
        try {
            port = Integer.parseInt(assistant.getProperty("port.odcl"));
            assistant.log("FileLoader port = " + port, 2);
        } catch (NumberFormatException e) {
            assistant.log("invalid odcl port: " + assistant.getProperty("port.odcl"), 3);
            throw new IOException("invalid odcl port: " + assistant.getProperty("port.odcl"));
        }
        serverSocket = new ServerSocket(port);
        assistant.log("server socket opened on port " + serverSocket.getLocalPort(),
                                                                          2);
        running = true;
    }

    /**
     * Walks each path token: directories are scanned recursively, and every other token goes
     * through addFile, which also expands jar and zip archives.
     */
    private void loadCatalog() throws IOException {

        // catalogue the files
        StringTokenizer tok = new StringTokenizer(paths, File.pathSeparator);
        while (tok.hasMoreTokens()) {
            String fileName = tok.nextToken();
            assistant.log("catalogFiles fileName:" + fileName, 0);
            File file = resolveFile(fileName);
            if (file.isDirectory()) {
                // recurse
                rootDir = file.getAbsolutePath();
                scanDirectory(file);
            } else {
                // catalogue the file
                addFile(file);
            }
        }
    }

    /**
     * Returns the named file when it exists; otherwise it tries the name as a URL. HTTP and HTTPS
     * URLs are downloaded to a temporary file, and file URLs map to their path. For any other
     * protocol, or after a logged error, the original non-existent File comes back.
     */
    private File resolveFile(String name) {

        File file = new File(name);
        if (!file.exists()) {
            try {
                URL fileURL = new URL(name);
                String protocol = fileURL.getProtocol();
                // startsWith matches both http and https.
                if (protocol.startsWith("http")) {
                    // we need to download this
                    HttpURLConnection urlConn =
                                            (HttpURLConnection) fileURL.openConnection();
                    // The download always gets a .jar suffix, so addFile will try to open it as an
                    // archive.
                    File tempFile = File.createTempFile("semc_midlet_", ".jar",
                                                                              new File(System.getProperty("java.io.tmpdir")));
                    BufferedOutputStream os = new BufferedOutputStream(
                                                                                   new FileOutputStream(tempFile));
                    try {
                        BufferedInputStream rd = new BufferedInputStream(
                                                                                 urlConn.getInputStream());
                        try {
                            int chr = 0;
                            byte[] data = new byte[128];
                            // Copies in 128-byte blocks until read reports end of stream with -1.
                            while ((chr = rd.read(data)) != -1) {
                                os.write(data, 0, chr);
                            }
                            os.flush();
                        } finally {
                            rd.close();
                        }
                    } finally {
                        os.close();
                    }
                    file = tempFile;
                } else if (fileURL.getProtocol().startsWith("file")) {
                    assistant.log("URL which is a file. fileURL=" + fileURL, 0);

                    // getFile gives the path part, so file:/tmp/app.jar yields /tmp/app.jar. The
                    // IOException thrown for an empty path is caught below, so the original File
                    // is still returned.
                    String fName = fileURL.getFile();
                    if (fName == null || fName.isEmpty()) {
                        assistant.log("Failed to add file URL: " + fileURL, 3);
                        throw new IOException("Malformed URL for file: " + fileURL);
                    }
                    file = new File(fName);
                }
            } catch (MalformedURLException e) {
                assistant.log("Packaging classes. MalformedURLException:" + e, 3);
            } catch (IOException e) {
                assistant.logger.log(e, 3);
            }
        }
        return file;
    }

    /**
     * Depth-first: each subdirectory is fully descended before its later siblings, and every
     * non-directory file, archives included, goes to addFile.
     */
    private void scanDirectory(File root) throws IOException {

        File[] files = root.listFiles();
        for (int i = 0; i < files.length; i++) {
            if (files[i].isDirectory()) {
                scanDirectory(files[i]);
            } else {
                addFile(files[i]);
            }
        }
    }

    /**
     * Files with a jar or zip extension are expanded into one catalog entry per member. Other
     * files, and archives that ZipFile rejects with a ZipException, are catalogued whole.
     */
    private void addFile(File file) throws IOException {

        if (CommonUtils.getFileExtension(file).equalsIgnoreCase("jar")
                || CommonUtils.getFileExtension(file).equalsIgnoreCase("zip")) {
            try {
                // The ZipFile is left open because run reads member streams from it on later
                // requests.
                ZipFile zipFile = new ZipFile(file);
                addZipEntries(zipFile);
                return;
            } catch (ZipException e) {
                // not a valid archive, catalogue it as a plain file
            }
        }
        String path = file.getAbsolutePath();
        // Example: with rootDir /data/res, /data/res/img/a.png becomes img/a.png. A file outside
        // rootDir, or any file when no directory has been scanned yet, keeps only its name, a.png.
        // The appended separator stops /data/resX from matching /data/res.
        String canonical = rootDir != null && path.startsWith(rootDir + File.separator)
                ? path.substring(rootDir.length() + 1) : file.getName();
        // Converts to slashes so names look the same on every platform, for example img\a.png
        // becomes img/a.png.
        canonical = canonical.replace(File.separatorChar, '/');
        ZipSource zsource = new ZipSource(this, canonical);
        // ready false tells run to read from file rather than from a zip entry.
        zsource.ready = false;
        zsource.file = file;
        catalog.put(canonical, zsource);
    }

    @SuppressWarnings("unchecked")
    private void addZipEntries(ZipFile zipFile) {

        // Entry names are the paths stored in the archive, which the zip format writes with
        // slashes. Directory entries are skipped because they carry no data.
        for (Enumeration entries = zipFile.entries(); entries.hasMoreElements();) {
            ZipEntry entry = (ZipEntry) entries.nextElement();
            if (!entry.isDirectory()) {
                ZipSource zsource = new ZipSource(this, entry.getName());
                // ready true marks an archive member, so run reads zipEntry through zipFile.
                zsource.ready = true;
                zsource.zipFile = zipFile;
                zsource.zipEntry = entry;
                catalog.put(entry.getName(), zsource);
            }
        }
    }

    /**
     * Handles one request per connection: it accepts, parses the XML request, replies, and then
     * closes the socket in finally, so a client must reconnect for each file. A request whose tag
     * is not getFile gets no reply.
     */
    @Override
    public final void run() {

        // read request from the socket
        XmlNode request;
        // Reused across connections to hold the big-endian length header.
        byte[] lenBytes = new byte[4];
        byte[] buffer = new byte[1024];

        while (running) {
            Socket socket = null;
            try {
                assistant.log("FileLoader.run() waiting for connection request ... ",
                                                                                  0);
                socket = serverSocket.accept();
                try {
                    // Zero disables the read timeout, so parsing waits for as long as the client
                    // keeps the connection open.
                    socket.setSoTimeout(0);
                } catch (SocketException e) {
                    assistant.log("couldn't set socket timeout", 3);
                    assistant.log(e.toString(), 3);
                    request = new XmlNode("status");
                    request.setAttribute("code", "60");
                }

                InputStream input = socket.getInputStream();
                assistant.log("FileLoader.run() received connection.", 1);

                XMLReader xmlReader = new XMLParser();
                XmlTreeHandler treeHandler = new XmlTreeHandler();
                xmlReader.setContentHandler(treeHandler);

                // start processing
                assistant.log("FileLoader.run() parsing request.", 0);
                // Decodes with the platform default charset and blocks until the request is parsed
                // or parsing fails.
                xmlReader.parse(new InputSource(new InputStreamReader(input)));
                request = treeHandler.root;
                assistant.log("FileLoader.run() request: " + request.toString(), 1);
                OutputStream os = socket.getOutputStream();
                if (request.getTag().equalsIgnoreCase("getFile")) {
                    // send the contents of the file
                    String name = request.getAttribute("name");
                    try {
                        // An unknown name is raised as FileNotFoundException so that it shares the
                        // error reply below.
                        ZipSource zsource = (ZipSource) catalog.get(name);
                        if (zsource == null) {
                            throw new FileNotFoundException("couldn't find " + name);
                        }
                        // The size comes from the zip entry for archive members and from the file
                        // length otherwise.
                        int length = (int) (zsource.ready ? zsource.zipEntry.getSize()
                                                                                      : zsource.file.length());
                        assistant.log("FileLoader.run() file size = " + length, 1);
                        // Big-endian order: a length of 1000 (0x000003E8) is sent as the bytes 0,
                        // 0, 3, 0xE8.
                        lenBytes[0] = (byte) (length >>> 24);
                        lenBytes[1] = (byte) (length >>> 16);
                        lenBytes[2] = (byte) (length >>> 8);
                        lenBytes[3] = (byte) (length);
                        os.write(lenBytes);

                        zsource = (ZipSource) catalog.get(name);
                        if (zsource == null) {
                            throw new FileNotFoundException("couldn't find " + name);
                        }
                        // Opens a fresh stream for each request, either from the shared open
                        // ZipFile or from the plain file.
                        InputStream inputStream =
                                                        zsource.ready ? zsource.zipFile
                                                                                                  .getInputStream(zsource.zipEntry)
                                                                                                  : new FileInputStream(zsource.file);
                        try {
                            int readBytes = 0;
                            // Copies up to 1024 bytes at a time until read returns -1 at end of
                            // stream.
                            do {
                                readBytes = inputStream.read(buffer, 0, buffer.length);
                                if (readBytes > 0) {
                                    os.write(buffer, 0, readBytes);
                                }
                            } while (readBytes > 0);
                            os.flush();
                        } finally {
                            inputStream.close();
                        }
                    } catch (IOException e) {
                        // send an error message
                        assistant.log("FileLoader.run() file not found: " + name, 3);
                        assistant.log("Exception: " + e, 3);

                        System.out.println("File not found: " + name);

                        // Four zero bytes form a zero-length header, which is how the client
                        // learns the file could not be sent.
                        os.write(0);
                        os.write(0);
                        os.write(0);
                        os.write(0);
                        os.flush();
                    }
                }
            } catch (SAXException e) {
                assistant.log("FileLoader.run() couldn't parse response from phone",
                                                                                  3);
                assistant.log("FileLoader.run() SAXException=" + e, 3);
                // 61 marks a parse failure and 60 an I/O failure, the same codes
                // AsyncCommandWriter reports.
                request = new XmlNode("status");
                request.setAttribute("code", "61");
            } catch (IOException e) {
                assistant.log("FileLoader.run() couldn't read from proxy socket", 3);
                assistant.log("FileLoader.run() IOException=" + e.toString(), 3);
                request = new XmlNode("status");
                request.setAttribute("code", "60");
            } finally {
                // Closing here ends every connection, whether the request succeeded, failed or was
                // ignored.
                if (socket != null) {
                    try {
                        socket.close();
                    } catch (IOException e) {
                        assistant.log("FileLoader.run() couldn't close socket", 3);
                    }
                }
            }
        }
    }
}
