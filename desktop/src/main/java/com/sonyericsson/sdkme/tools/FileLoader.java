package com.sonyericsson.sdkme.tools;

import com.sonyericsson.sdkme.common.DeviceCommUtils;
import com.sonyericsson.sdkme.common.SimpleNode;
import com.sonyericsson.sdkme.common.XMLParser;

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
 * An instance of this class will provide file loading functionality.
 * Client connects to the specified TCP server socket port and sends
 * a getFile request naming the file. The response is a header containing
 * the file size, followed by the file contents.
 * 
 */
public class FileLoader implements Runnable {

    ToolAssistant assistant;
    String paths;
    /**
     * Set for each directory in the path list; getOffsetPath cuts this prefix off files found
     * beneath it.
     */
    String currentRelativeRoot;
    /**
     * Keys are '/'-separated relative paths or archive entry names. A later path that yields the
     * same key replaces the earlier entry.
     */
    Map<String, CatalogEntry> catalog = 
             new HashMap<String, CatalogEntry>();
    /**
     * The loop in run() checks this only between connections, after accept() returns.
     */
    boolean running = false;
    ServerSocket serverSocket;

    /**
     * Creates a FileLoader for the specified path(s) and sets
     * up a server socket on which file server requests will be
     * listened to.
     * @param assistant the tool assistant used for logging and configuration
     * @param paths a path list of files, directories or URLs to Jar files
     * @throws IOException
     */
    public FileLoader (ToolAssistant assistant, String paths) 
    throws IOException {
        this.assistant = assistant;
        this.paths = paths;
        assistant.log("FileLoader paths:" + paths, 0);
        // The catalog is complete before the server socket exists, so no request can see a partial
        // catalog.
        catalogFiles();
        assistant.log("FileLoader paths:" + paths + " Catalog:" + catalog, 0);

        // determine the port to listen to
        int port = -1;
        try {
        	// A missing or non-numeric "port.odcl" makes parseInt throw; that is reported to the
        	// caller as an IOException. With port 0 the system picks a free port, which is why the
        	// log shows getLocalPort().
        	port = Integer.parseInt(assistant.getConfigProperty("port.odcl"));
        	assistant.log("FileLoader port = " + port, 2);
        } catch (NumberFormatException nfe) {
        	assistant.log("invalid odcl port: " + 
        			      assistant.getConfigProperty("port.odcl"),
        			      3);
        	throw new IOException("invalid odcl port: " + 
		      assistant.getConfigProperty("port.odcl"));        	
        }

        // try to open a server socket
        try {
        	serverSocket = new ServerSocket(port);
        	assistant.log("server socket opened on port " + 
        			      serverSocket.getLocalPort(),
        			      2);
        }
        catch (IOException e) {
        	throw e;
        }
        // Set only once the socket is open, so a failed constructor never leaves the loader marked
        // running.
        setRunning(true);
    }

    /**
     * Creates a catalog mapping relative file names to CatalogEntry
     * instances (for plain files or files in Zip/Jar files).
     * @throws IOException
     */
    private void catalogFiles () throws IOException {
        // Entries are split on ';' or ':' depending on the platform. StringTokenizer skips empty
        // entries such as "a;;b".
        StringTokenizer st = new StringTokenizer(paths, File.pathSeparator);
        while (st.hasMoreTokens()) {
            String fileName = st.nextToken();
            assistant.log("catalogFiles fileName:" + fileName, 0);
            File f = createFile(fileName);

            // if the current token is a directory, call processDirectory () to
            // recursively add the files in the directory tree to the catalog
            if (f.isDirectory()) {
                // Files under this directory are keyed relative to it. For example, root "/r" and
                // file "/r/img/a.png" give "img/a.png".
                currentRelativeRoot = f.getAbsolutePath();
                processDirectory(f);
            }

            // otherwise add the file to the catalog
            else {
                addFile(f);
            }
        }
    }

    /**
     * Creates a File instance for the file whose name is passed in. If the
     * file whose name is passed in is a reference to an http URL, then the JAR
     * file referenced by this URL is downloaded to a local temporary
     * directory for subsequent use. A file URL gives the local file it names.
     * @param fileName
     * @return the local file
     */
    private File createFile (String fileName)  {
        // A name that exists locally is used as is; only names with no local file are tried as
        // URLs.
        File file = new File(fileName);
        if (!file.exists()) {
            try {
                URL fileURL = new URL(fileName);
                
                // The "http" prefix also matches "https". The body is saved under a ".jar" name so
                // that addFile treats it as an archive.
                if (fileURL.getProtocol().startsWith("http")){
                            HttpURLConnection urlConnection;
                            urlConnection = (HttpURLConnection) fileURL.openConnection();

                            File tempFile = File.createTempFile("semc_midlet_", ".jar", new File(System.getProperty("java.io.tmpdir")));
                            BufferedOutputStream bufferedOutputStream = new BufferedOutputStream(new FileOutputStream(tempFile));
                            try {
                    
                            // read the response
                            BufferedInputStream bufferedInputStream = new BufferedInputStream(urlConnection.getInputStream());
                            try {

                          byte[] buffer = new byte[128];
                          
                          int bytesRead = 0;
                          while ((bytesRead = bufferedInputStream.read(buffer)) != -1) {
                              bufferedOutputStream.write(buffer, 0, bytesRead);
                              
                          }
                          
                          bufferedOutputStream.flush();
                            } finally {
                                bufferedInputStream.close();
                            }
                            } finally {
                          bufferedOutputStream.close();
                            }
                          // The downloaded temp file replaces the URL for the rest of cataloging.
                          file = tempFile;

                        } else if (fileURL.getProtocol().startsWith("file"))  {
                            assistant.log("URL which is a file. fileURL=" + fileURL, 0);
                            // For file URLs, the path part of the URL is returned for cataloging.
                            String tmpFileStr = fileURL.getFile();
                            if (tmpFileStr != null && !tmpFileStr.isEmpty()) {
                                file = new File(tmpFileStr);
    
                            } else {
                                assistant.log("Failed to add file URL: " + fileURL, 3);
                                throw new IOException("Malformed URL for file: " + fileURL);
                            }                            
                        }
            } catch (MalformedURLException e) {
            	// A name that is neither an existing file nor a URL is returned unchanged as a
            	// File.
            	assistant.log("Packaging classes. MalformedURLException:" +e, 3);
            } catch (IOException e) {
            	 assistant.getLogger().log(e, 3);
            }
        }

        return file;
    }

    /**
     * Recursively process all the files (or directories) in the directory
     * passed in, adding each file to the catalog.
     * @param dir
     * @throws IOException
     */
    private void processDirectory (File dir) throws IOException {
        File[] files = dir.listFiles();
        for (int i = 0 ; i < files.length; i++) {
            if (files[i].isDirectory())
                processDirectory(files[i]);

            else
                addFile(files[i]);
        }
    }

    /**
     * Process the File passed in. If the File is a JAR file, then the file
     * contents will be put in the catalog, mapped from file names; and
     * otherwise the file will be placed in the catalog directly, mapped from
     * a relative path name.
     * @param f
     * @throws IOException
     */
    private void addFile (File f) throws IOException {
        // The extension test ignores case. A .jar or .zip that cannot be opened as a zip falls
        // through and is cataloged as a plain file.
        if (DeviceCommUtils.getFileExtension(f).equalsIgnoreCase("jar") ||
            DeviceCommUtils.getFileExtension(f).equalsIgnoreCase("zip"))
            try {
                // The ZipFile is kept open, because every entry taken from it reads through it
                // later in openFile.
                ZipFile zf = new ZipFile(f);
                addZip(zf);
                return;
            } catch (ZipException e) {
                // not a zip file -- do nothing (fall out of the try..catch)
            }

        // adds the File instance 'f' to the catalog
        String offsetName = getOffsetPath(f);
        CatalogEntry ce = new CatalogEntry(offsetName);
        ce.setIsInZip(false);
        ce.setPlainFile(f);
        catalog.put(offsetName, ce);
    }

    /**
     * Process the ZIP file passed in, adding all files (except for
     * directories) to the catalog.
     * @param zf
     * @throws IOException
     */
    private void addZip (ZipFile zf) throws IOException {
        Enumeration<? extends ZipEntry> entries = zf.entries();
        while (entries.hasMoreElements()) {
            ZipEntry ze = entries.nextElement();
            // Only files are cataloged. Entry names already use '/', which is why plain-file paths
            // are normalized to match.
            if (ze.isDirectory()) continue;

            CatalogEntry ce = new CatalogEntry(ze.getName());
            ce.setIsInZip(true);
            ce.setZipFile(zf);
            ce.setZipEntry(ze);
            catalog.put(ze.getName(), ce);
        }
    }

    /**
     * Parse the File name passed in to obtain the file path, relative to
     * the relative root directory.
     * @param f
     * @return
     */
    private String getOffsetPath (File f) {
        // The +1 skips the separator after the root. For example, root "C:\r" and file
        // "C:\r\a\b.txt" give "a\b.txt", which normalizes to "a/b.txt".
        String path = f.getAbsolutePath();
        path = currentRelativeRoot != null && path.startsWith(currentRelativeRoot + File.separator)
                ? path.substring(currentRelativeRoot.length() + 1) : f.getName();
        path = normalizePath(path);

        return path;
    }

    public void setRunning(boolean r) {
    	running = r;
    }

    public void run() {
    	// Both buffers are reused for every connection. Connections are served one at a time, in
    	// order.
    	byte[] sizeBytes = new byte[4];
    	byte[] buffer = new byte[1024];

    	
    	while (running) {
    		SimpleNode node = null;
    		Socket socket = null;

    		try {
    			/**
    			 * This socket will be used for the whole transaction.
    			 */
    			assistant.log("FileLoader.run() waiting for connection request ... ", 0);
    			
    			socket = serverSocket.accept();
    			/**
    			 * Set the timeout to infinity.
    			 */
    			try {
    				// A timeout of 0 means reads on this socket block with no limit.
    				socket.setSoTimeout(0);
    			} catch (SocketException e) {
    				assistant.log("couldn't set socket timeout", 3);
    				assistant.log(e.toString(), 3);
    				node = new SimpleNode("status");
    				node.addAttribute("code", "60");
    			}
    			InputStream is = socket.getInputStream();
    			assistant.log("FileLoader.run() received connection.", 
    					      1);
    			
    			/**
    			 * Parse the request.
    			 */
    			XMLReader xr = new XMLParser();
    			SimpleNodeHandler ch = new SimpleNodeHandler();
    			xr.setContentHandler(ch);
    			assistant.log("FileLoader.run() parsing request.", 
    						  0);
    			xr.parse(new InputSource(new InputStreamReader(is)));
    			node = ch.getNode();
    			assistant.log("FileLoader.run() request: " +
    						  node.toString(),
    						  1);
    			
    			/**
    			 * Get the OutputStream from the existing socket. Then read
    			 * data from the file whose name was sent as a parameter.
    			 */
    			OutputStream os = socket.getOutputStream();
    			
    			// Only a getFile request gets a reply; for any other request the socket is closed
    			// without one.
    			if (node.getName().equalsIgnoreCase("getFile")) {
    				String fileName = node.getAttribute("name");
    				try {
    					/**
    					 * Send the size of the file first
    					 */
    					int size = getFileSize(fileName);
    					assistant.log("FileLoader.run() file size = " + size, 
    								  1);
    					// The size goes out as 4 bytes, big-endian. For example, 70000 =
    					// 0x00011170 is sent as 00 01 11 70.
    					sizeBytes[0] = (byte)((size >>> 24) & 0xFF);
    					sizeBytes[1] = (byte)((size >>> 16) & 0xFF);
    					sizeBytes[2] = (byte)((size >>>  8) & 0xFF);
    					sizeBytes[3] = (byte)((size >>>  0) & 0xFF);
						os.write(sizeBytes);
						
    					/**
    					 * Read from the file and write those contents to
    					 * the OutputStream.
    					 */
                       InputStream fileIS = 
                            openFile(fileName);
                       try {
                       int rc;
                       do {
                    	   // Copies in 1 KB chunks until read returns -1 (or 0).
                    	   rc = fileIS.read(buffer, 0, buffer.length);
                           if (rc > 0)
                                os.write(buffer, 0, rc);
                       } while (rc > 0);
                       os.flush();
                       } finally {
                           fileIS.close();
                       }
	    			}
	                catch (IOException e) {
	                	assistant.log("FileLoader.run() file not found: " + 
	                			fileName, 3);
	                	assistant.log("Exception: " + e, 3);
	                	System.out.println("File not found: " + fileName);
	                	// When the name is not in the catalog, getFileSize throws before anything
	                	// is written, so the client gets a zero size and no data.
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
    			assistant.log("FileLoader.run() SAXException=" + e, 
    						  3);
    			node = new SimpleNode("status");
				node.addAttribute("code", "61");
    		} catch (IOException e) {
    			assistant.log("FileLoader.run() couldn't read from proxy socket",
    						  3);
    			assistant.log("FileLoader.run() IOException=" + e.toString(), 
    						  3);
    			node = new SimpleNode("status");
    			node.addAttribute("code", "60");
    		} finally {
    			// The connection is closed after each request, so the client sees end of stream
    			// after the file body.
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

    /**
     * Determine the size of the file.
     * 
     * @param name
     * @return
     */
    public int getFileSize (String name) throws FileNotFoundException {
        // Sizes are cut to int to fit the 32-bit header. ZipEntry.getSize returns -1 when the
        // archive does not record the size.
        CatalogEntry ce = catalog.get(name);
        if (ce == null) {
            throw new FileNotFoundException("couldn't find " + name);
        } else {
        	int size = -1;
            if (ce.getIsInZip())
                size = (int)ce.getZipEntry().getSize();
            else
                size = (int)ce.getPlainFile().length();
            
            return size;
        }
    }
    
    /**
     * Either opens the file entry in the referenced JAR file, or
     * opens the plain file on the local filesystem.
     * In both cases, an InputStream referencing the file is
     * returned.
     * @param name
     * @return
     * @throws IOException
     */ 
    public InputStream openFile (String name) throws IOException {
        // Archive entries are read through the shared ZipFile kept in the entry. Plain files get a
        // new FileInputStream on every call.
        CatalogEntry ce = catalog.get(name);
        InputStream ret;
        if (ce == null)
            throw new FileNotFoundException("couldn't find " + name);

        else if (ce.getIsInZip())
            ret =
                ce.getZipFile().getInputStream(ce.getZipEntry());
        else
            ret = new FileInputStream(ce.getPlainFile());

        return ret;
    }

    /**
     * Changes the platform-specific separator characters used in a
     * path to forward slashes.
     * @param path
     * @return
     */
    private static String normalizePath (String path) {
        // On platforms whose separator is already '/', this changes nothing.
        return path.replace(File.separatorChar, '/');
    }

    /**
     * When FileLoader processes the paths it has been given, each
     * may be a JAR file or ZIP file, in which case it will contain
     * all the files it contains; or it may a
     * file on the local file system, in which case there will be a
     * corresponding entry for that file in catalog. CatalogEntry holds
     * the entry of a file in a ZIP/JAR and the available attributes of
     * the file it contains.
     *
     */
   public class CatalogEntry {

        /**
         * isInZip decides which is filled in: zipFile and zipEntry for archive entries, or
         * plainFile otherwise. The unused ones stay null.
         */
        String name;
        boolean isInZip = false;
        ZipFile zipFile;
        ZipEntry zipEntry;
        File plainFile;

        public CatalogEntry (String name) {
            this.name = name;
        }

        public File getPlainFile () {
            return plainFile;
        }

        public ZipFile getZipFile () {
            return zipFile;
        }

        public ZipEntry getZipEntry () {
            return zipEntry;
        }

        public boolean getIsInZip () {
            return isInZip;
        }

        public void setPlainFile (File f) {
            plainFile = f;
        }

        public void setZipFile (ZipFile zp) {
            zipFile = zp;
        }

        public void setZipEntry (ZipEntry ze) {
            zipEntry = ze;
        }

        public void setIsInZip (boolean b) {
            isInZip = b;
        }
    }
}
