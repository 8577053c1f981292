package com.alvozo.serverapi;

import com.alvozo.cache.CacheException;

import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.rmi.RemoteException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.InflaterInputStream;

/**

The StandardDocumentHandler locates original, markup, symbol and XRef
files by name and path (as local files or URLs), writes markup files
back to disk and keeps thumbnail, document and font caches on disk.
Its settings come from DocumentHandler.properties, combined with the
properties passed in for each session. Override any of the methods to
read documents from other sources or to cache in other ways.
<p>Cache data is stored under an ID from getDocCacheID or getFontCacheID
and accessed with saveCacheObject and getCacheObject. The method boolean
checkCacheObject(String filename); checks for the existance of that data
and boolean deleteCacheObject(String filename); allows its removal. A
document cache is dropped when the length or modification time of one of
its original files changes.</p>

*/
class StandardDocumentHandler extends DocumentHandlerBase {

    /** properties implementation.
     */
    Properties parameters;

    /** logger implementation.
     */
    Logger logger;

    /** Array of original files.
     */
    DocumentFile [] originalFiles;

    /** Array of markup files.
     */
    DocumentFile [] markupFiles;

    /** Should thumbnails be cached?
     */

    boolean cacheThumbnails;

    /** Directory where thumbnails should be cached.
     */
    String ThumbnailCacheDir;

    /**
     * Notional directory where documents are cached.
     */
    String documentCacheDir;

    /**
     * Where fonts are cached (if desired).
     */

    String fontCacheDir = null;

    /**
     * The directory for a single font's glyphs.
     */

    String fontGlyphDir = null;

    /**
     * Directory for documents.
     */

    String DocDir = null;

    /**
     * This boolean is used by getCacheDir to determine which directory
     * the cacheing should take place in. For document cachine, it is
     * false, for font caching it is true.
     */

    boolean useFontDir = false;

    /**
     * The cache index entries of the current document, by file name.
     */

    Map cacheIndex;

    /**
     * Are the documents client files? If so, their length and modification
     * time are taken from the client file properties.
     */

    boolean remoteFiles = false;

    /**
     * Do we use integrations Ids to identify documents?
     */

    boolean useIntegrationID = false;

    /**
     * The current integrationID.
     */

    static String integrationID = null;

    /**
     * The list of global property settings built from the DocumentHandler's
     * configuration file.
     */
    static Properties config;

    /**
     * By default, the DocumentHandler is permitted to locate files by their
     * filename or their path name. It can be configured to prevent this.
     */

    static boolean forcePath;

    /**
     * None of the properties listed here may be overridden by the session
     * properties (all others may).
     */

    static Vector forcedProperties;

    /**
     * This is the format mask used to stamp dates into new cache IDs.
     */

    static SimpleDateFormat sdf;

    /**
     * Performs the necessary configuration.
     */

    static {

        try {
            config = new Properties();
            
            InputStream configStream = ClassLoader.getSystemResourceAsStream("DocumentHandler.properties");
            
            if ( configStream != null ) {
            try {
                config.load ( configStream );
            } finally {
                configStream.close ();
            }
            } else {
                System.err.println("Unable to load DocumentHandler.properties");
            }
            
            forcePath = "true".equals(config.getProperty("ForcePath"));
            
            // This bit builds a list of all the session properties
            // not permitted to be overridden.
            
            forcedProperties = new Vector ();
            
            String forcedList = config.getProperty("ForcedProperties");
            
            if ( forcedList != null ) {
                StringTokenizer tokenizer = new StringTokenizer ( forcedList, ", " );
                
                while ( tokenizer.hasMoreTokens() ) {
                    String property = tokenizer.nextToken();
                    forcedProperties.add (property);
                }
            }
            
            sdf = new SimpleDateFormat ("yyyy.MM.dd.HH.mm.ss.S"); 
        } catch ( IOException ex ) {
            System.err.println(ex);
        } 
    };

    /**
     * Does nothing but initialize internal data structures.
     */

    public StandardDocumentHandler () throws Exception {
        parameters = new Properties();

        Enumeration keys = config.keys();

        while ( keys.hasMoreElements() ) {
            String key = (String) keys.nextElement();
            parameters.setProperty(key, config.getProperty(key));
        }

        ThumbnailCacheDir = config.getProperty
            ("ThumbnailCacheDir", "Cache/Thumbnails");

        if ( config.getProperty ("CacheThumbnails", "false").equals ("true") ) {
            cacheThumbnails = true;
        }  else {
            cacheThumbnails = false;
        }

        documentCacheDir = config.getProperty("DocumentCacheDir","Cache/Documents");
        fontCacheDir = config.getProperty("FontCacheDir", "Cache/Fonts");
    }

    /**
     * Creates a handler without session properties which caches into
     * the font glyph directory.
     */

    public StandardDocumentHandler (Logger aLogger)
                                    throws Exception {
        this();
        logger = aLogger;
        useFontDir = true;
    }

    /**
     * Initializes a new DocumentHandler with properties and a logger in
     * a manner which supports the use of the XML-based method of supplying
     * properties/documents and the Java-based method.
     * In the former case, clientFiles should be null, while in the latter,
     * it should be the correct client file list.
     * The client properties default to those above but can be extended or
     * overridden by the properties provided here.
     */

    public StandardDocumentHandler (Properties localProperties, Logger logger,
                                    ClientFile [] clientFiles) throws Exception {
        this ();

        if ( clientFiles != null ) {
            remoteFiles = true;
            useIntegrationID = false;
        }
        this.logger = logger;

        if ( config.getProperty("LogAllDocuments", "false").equals("true") ) {
            try {
                String logFiles = localProperties.getProperty ("OriginalFiles");
                String path     = localProperties.getProperty ("OriginalFilePath");

                if ( logFiles != null ) {
                    logFiles = new String ("Loading '");

                    if ( path != null) {
                        logFiles = logFiles + path + ", ";
                    }

                    logFiles += localProperties.getProperty ("OriginalFiles")
                                + "'";

                    logger.event (logFiles);
                }
            } catch (RemoteException ex) {
                System.out.println("Remote Exception:");
                ex.printStackTrace();
            }
        }

        Enumeration keys = localProperties.keys();

        while ( keys.hasMoreElements() ) {
            String key = (String) keys.nextElement();

          // We respect the settings in the config file no matter what.

            if (!forcedProperties.contains(key)) {
                parameters.setProperty(key, localProperties.getProperty(key));
            }
        }

        if ( useIntegrationID == false ) {
            // We expect to receive a series of original files to load.

            String fileNames = parameters.getProperty ("OriginalFiles");

            if ( fileNames == null ) {
                throw new APIException ("OriginalFiles must be specified");
            }

            originalFiles = parseDocumentFileList( fileNames, "OriginalFileProperties", parameters.getProperty("OriginalFilePath"), clientFiles);

            String markupFilePath =  parameters.getProperty("MarkupFilePath");
            String markupFileNamePrefix = localProperties.getProperty("MarkupFileNamePrefix");

            fileNames = parameters.getProperty("MarkupFiles");

            if ( fileNames != null ) {
                markupFiles = parseDocumentFileList( fileNames, "MarkupFileProperties",
                                                 markupFilePath, clientFiles);
            }
            else
                markupFiles = null;

            if ( markupFileNamePrefix != null ) {
                markupFiles = addMatchingFiles(markupFilePath, markupFileNamePrefix,
                                               markupFiles, clientFiles);
            }
        }
    }

    /**
     * Return the user's markup permissions.
     */

    public String getMarkupPermissions() {
        return parameters.getProperty ("MarkupPermissions");
    }

    /**
     * Return the permissions the user has.
     */

    public String getPermissions () {
        return parameters.getProperty ("Permissions");
    }

    /**

    This routine will search a list of directories for files matching
    the given patterns and append them to an existing DocumentFile []
    list (with or without markup files). Files which cannot be turned into
    document files are skipped. The routine returns a new DocumentFile []
    array having properly dealt with any null array inputs.

    @param directoryList A list of semicolon separated directories.
    @param filePattern A semicolon separated list of filenames ('*' is accepted
    as a wildcard)
    @param existingDocumentFileArray An array of already existing document files
    may be passed in (which may be null) and will then be returned with the appended
    document files.
    @param files If you wish to create DocumentFileClient objects for the incoming
    file and path list (for use within a client-server environment) you can supply
    a ClientFile [] matching the directory List (and hence the file pattern). If
    you supply this, DocumentFileClient rather than File objects will
    be created.
    @return A new DocumentFile [] array containing the existing and the
    matching document files, or null if there are none.

    */

    public DocumentFile [] addMatchingFiles(String directoryList,
                              String filePattern, DocumentFile [] existingDocumentFileArray,
                              ClientFile [] files) throws APIException {
        String     dir;
        Vector     fileVector;
        DocumentFile [] result = null;

        if ( existingDocumentFileArray != null ) {
            fileVector = new Vector(Arrays.asList(existingDocumentFileArray));
        } else {
            fileVector = new Vector();
        }

        // Check to see if TEXT FOLLOWED BY '..' followed by text
        // is coming at us. This denotes directories. Search and destroy.

        if ( forcePath && directoryList != null ) {
            if ( (directoryList.indexOf("../") != -1) ||
                 (directoryList.indexOf("..\\") != -1) ) {
                throw new APIException ("'..' not allowed in file path:" + directoryList );
            }
        }

        if ( directoryList != null ) {
            for (StringTokenizer st = new StringTokenizer(directoryList, ";");
                st.hasMoreTokens();) {
                dir = st.nextToken();

                for ( StringTokenizer fileST = new StringTokenizer(filePattern, ";");
                     fileST.hasMoreTokens();) {
                    String       fileMatch = fileST.nextToken();
                    MarkupFilenameFilter filter = new MarkupFilenameFilter(fileMatch);

                    File         directory = new java.io.File(dir);
                    String     []fileNames = directory.list(filter);

                    if ( fileNames != null ) {
                        for ( int i = 0; i < fileNames.length; i ++ ) {
                            try {
                                ClientFile file = null;

                                if ( files != null ) {
                                    file = files[i];
                                }

                                DocumentFile documentFile = createDocumentFile
                                        (fileNames[i], dir, new Properties(), file);

                                fileVector.add(documentFile);
                            } catch (Exception fileException) {
                                // OK, there's a file among our fileset MatchingFiles
                                // cannot cope with.
                            }
                        }
                    }
                }
            }
        }

        if ( fileVector.size() > 0 ) {
            result = new DocumentFile [fileVector.size()];
            fileVector.toArray(result);
        }

        return result;
    }

    /**
     * Returns the array of original document files.
     */

    public DocumentFile [] getOriginalFiles() throws APIException, Exception {
        return originalFiles;
    }

    /**
     * Return the list of markup File objects (or null if there aren't any.)
     */

    public DocumentFile [] getMarkupFiles() throws APIException, Exception {
        return markupFiles;
    }

    private Object [] symbolArray = null;

    /**
     * Find the Nth SymbolFile or return null if no such symbol is
     * available.
     */

    public SymbolFile getSymbolFile (int index)
    throws FileNotFoundException, APIException, Exception {

        if ( index == -1 ) {
            index = 0;
        }

        if ( config.getProperty("Symbol0.Source") != null ) {
            // Simply go directly for the name index in the properties
            // file and use that.

            String symbolPath = config.getProperty("SymbolFilePath", ".");
            String name = config.getProperty("Symbol" + index + ".Source");
            String description = config.getProperty("Symbol" + index + ".Description");

            if ( name == null )
                return null;

            return new SymbolFile ( findDocumentFile (name, symbolPath, new Properties(), true, null), name, description );
        } else {
            // Try to access the symbol, return null if there's no such file.

            // Get the symbol FilePath.

            String symbolPath = config.getProperty("SymbolFilePath");

            if ( symbolPath == null )
                return null;

            if ( symbolArray == null ) {
                // This is the first time we've been asked to access the array.
                // So access it now.

                File symbolDirectory = new File (symbolPath);
                String [] names = symbolDirectory.list();
                LinkedList symbolFileNames = new LinkedList();

                if ( names == null )
                    return null;

                for (int i = 0; i < names.length; i++) {
                    File file = new File(symbolPath + System.getProperty("file.separator") + names[i]);
                    if (!file.isDirectory()) {
                        symbolFileNames.add(names[i]);
                    }
                }

                symbolArray = symbolFileNames.toArray();
            }

            if (symbolArray != null && index < symbolArray.length) {
                String name = (String)symbolArray[index];
                return new SymbolFile(findDocumentFile(name, symbolPath, new Properties(), true, null), name, name);
            } else {
                return null;
            }
        }
    }

    /**
     * Return the symbol file given the name.
     */

    public SymbolFile getSymbolFile (String name)
    throws FileNotFoundException, APIException, Exception {
        int       index = 0;
        String    description = null;

        DocumentFile df = findDocumentFile
                (name, config.getProperty("SymbolFilePath", "."), new Properties(), true, null);

        // Get the description by looking through the list of properties
        // for this symbol.

        if ( config.getProperty("Symbol0.Source") != null ) {
            while ( description == null ) {
                try {
                    if ( config.getProperty("Symbol" + index + ".Source").
                        compareToIgnoreCase(name) == 0 )
                        description = config.getProperty("Symbol" + index + ".Description");

                    index ++;
                } catch ( Exception e ) {
                    break;
                }
            }
        } else {
            description = name;
        }

        return new SymbolFile ( df, name, description );
    }

    /**
     * Get the base set of properties for the document handler.
     * The set holds the name of the first original file and all
     * of the handler's parameters.
     */

    public Properties getSessionProperties() throws APIException, Exception {
        Properties sessionData = new Properties ();

        // Add the first file and the full set of files only.

        sessionData.setProperty ("FileName",
                                 originalFiles [0].getName());
        sessionData.setProperty ("FullFileName",
                                 originalFiles [0].getId().toString());
        Enumeration keys = parameters.keys();

        while ( keys.hasMoreElements() ) {
            String key = (String) keys.nextElement();
            sessionData.setProperty(key, parameters.getProperty(key));
        }

        return sessionData;
    }

    /**
     * Variable should return a text value for the variable passed
     * as the variable if supplied. The value should be determined
     * based on the session properties which are passed.
     */

    public String resolveVariable (String variable, String value) throws
    APIException, Exception {
        SimpleDateFormat fmt;
        String result = variable;

        if ( value != null && value.length() > 0 )
            return value;

        if ( variable.equals("Date") ) {
            fmt = new SimpleDateFormat ("yyyy.MM.dd");
            result = fmt.format ( new Date () );
        }
        else if ( variable.equals("Time") ) {
            fmt = new SimpleDateFormat ("hh:mm:ss");
            result = fmt.format ( new Date () );
        }
        else if ( variable.equals("UserName") ) {
            result = parameters.getProperty("Userid", variable);
            String host = parameters.getProperty("Host");
            if ( host != null ) {
                // The part of the host before the first '/' is used
                // as the user name.

                int i = host.indexOf("/");

                if ( i > 0 ) {
                    result = host.substring(0, i);
                }
            }
        }

        return result;
    }

    /**
     * Return the list of properties to be used for a load request.
     * Reads them from the general Properties (LoadProperties).
     * If this method were to be provided in a subclass, you could strip
     * properties out of the SessionProperties (say, user/password pairs)
     * for validation purposes.
     */

    public Properties getLoadProperties () throws APIException, Exception {
        String setting = parameters.getProperty("LoadProperties");

        if ( setting != null ) {
            return parsePropertyList ( setting );
        } else {
            return new Properties ();
        }
    }

    /**
     * Default Xref resolution - searches in the xref file path for a match
     * (and if one can't be made, just returns null).
     */

    public DocumentFile resolveXref (DocumentFile baseFile, String XRef)
        throws FileNotFoundException, APIException, Exception {
        return findDocumentFile ( XRef, parameters.getProperty("XRefPath"), new Properties(), true, null );
    }

    /**
     * Notification that a meeting has taken place.
     */

    public void notifyMeeting (String channel, String URL,
                               String document, String userName,
                               String room) {
        // does nothing by default.
    }

    /**
     * Writes a copy of the given markup file into the NewMarkupSaveDir
     * directory. Unless OverWriteFiles is set, a numeric suffix is added
     * to the file name until it doesn't clash with an existing file.
     */

    public DocumentFile addMarkupFile ( DocumentFile file,
                                       String extension,
                                       boolean deleteOnShutdown ) throws APIException, Exception {

        try {
        Properties properties = getSessionProperties();
        String saveDir = properties.getProperty("NewMarkupSaveDir", "/");
        String fileName = properties.getProperty("NewMarkupFileName");
        String markupFileNamePrefix = properties.getProperty
          ("MarkupFileNamePrefix");

        if ( fileName == null ) {
             fileName = file.getName() + "." + extension;
        }

        if ( markupFileNamePrefix != null ) {
            if ( fileName.indexOf(markupFileNamePrefix) == -1 ) {
                fileName = markupFileNamePrefix + fileName;
            }
        }

        // Validate the filename based on the operating system. Remove any
        // illegal characters from the string.
        fileName = validateFileName(fileName);

        File generatedMarkupFile = new File (saveDir, fileName);

        // Now test to make sure the user isn't attempting to write to some
        // other directory, or to an illegal file name

        if ( forcePath ) {
            // Check to see if TEXT FOLLOWED BY '..' followed by text
            // is coming at us. This denotes directories. Search and destroy.
            if ( (saveDir.indexOf("../") != -1) ||
                 (saveDir.indexOf("..\\") != -1) ) {
                throw new APIException ("'..' not allowed in file path:" + saveDir );
            }
            // Now do the test on the filename.
            if ( (fileName.indexOf("../") != -1) ||
                 (fileName.indexOf("..\\") != -1) ) {
                throw new APIException ("'..' not allowed in file name:" + fileName );
            }
        }

        int counter = 0;

        if ( properties.getProperty("OverWriteFiles", "false").equals("false") ) {
            while ( generatedMarkupFile.exists() ) {
                counter ++;
                generatedMarkupFile = new File (saveDir, fileName + "." + counter);
            }
        }

        // So we've got a markup file..
        DocumentFilePrivate newMarkupFile = new DocumentFilePrivate
                (file.getId(), file.getName(), generatedMarkupFile, file.getProperties() );

        // Take the size and timestamp over from the source file.
        newMarkupFile.setSize(file.getSize());
        newMarkupFile.setTimeStamp(file.getTimeStamp());

        // And write the stream over.

        OutputStream os = new FileOutputStream (generatedMarkupFile);
        try {
            file.writeToOutputStream (os);
        } finally {
            os.close();
        }
        os = null;

        return newMarkupFile;

        } catch ( Exception ex ) {
            throw new APIException
                    ("Could not create new markup file: " + file.getName() +
                    ", " + ex.getMessage());
        }
    }

    /**
     * Can use this if you want to save the file contents back to a markup file (the same one
     * as the one passed to replace --- be careful). The deleteOnShutdown flag is not used.
     */

    public DocumentFile replaceMarkupFile (DocumentFile markupFile,
                                           DocumentFile newMarkupFile,
                                           boolean deleteOnShutdown)
        throws APIException, Exception {

        try {

        DocumentFilePrivate replacementMarkupFile =
                new DocumentFilePrivate (newMarkupFile.getId(),
                                         newMarkupFile.getName(),
                                         markupFile.getLocalFile(),
                                         newMarkupFile.getProperties());

        // Take the size and timestamp over from the new markup file.
        replacementMarkupFile.setSize(newMarkupFile.getSize());
        replacementMarkupFile.setTimeStamp(newMarkupFile.getTimeStamp());


        // Copy the replacement markup back to the current markup file.

        OutputStream os = new FileOutputStream (replacementMarkupFile.getLocalFile());
        try {
            newMarkupFile.writeToOutputStream (os);
        } finally {
            os.close();
        }
        os = null;

        return replacementMarkupFile;
        } catch ( Exception ex ) {
            throw new APIException
                    ("Could not replace markup file: " + newMarkupFile.getName() +
                    ", " + ex.getMessage());
        }
    }

    /**
     * Deletes the local file behind the given markup file.
     * The deleteOnShutdown flag is not used.
     */

    public void deleteMarkupFile (DocumentFile file,
                                  boolean deleteOnShutdown)
        throws APIException, Exception {

        try {
        File dataFile = file.getLocalFile();
        dataFile.delete ();
        dataFile = null;
        } catch ( Exception ex ) {
            throw new APIException ("Could not delete markup file: " + file.getName() +
                                    ", " + ex.getMessage());
        }
    }

    /**
     * Parse an invalid filename and return a valid filename
     * on the the current platform.
     *
     * The characters removed depend on the system property "os.name".
     */
    protected String validateFileName( String fileName ) {

        // Set up an array for storing any invalid chars.
        char [] invalidChars = getRestrictedChars();

        // Remove every occurrence of each invalid character.

        for(int i =0; i < invalidChars.length; i++){
            while( fileName.indexOf( invalidChars[i] ) != -1 ) {
                int index = fileName.indexOf( invalidChars[i] );

                fileName = fileName.substring( 0, index ) +
                fileName.substring( index + 1, fileName.length() );
            }
        }

        return fileName;
        }

    /**
     * Return an array of characters which are considered to
     * be restricted on the operating system on which the sevrer is running.
     */
    protected char[] getRestrictedChars(){
        // Default for platforms other than Windows and Mac: space and slash.
        char []invalid = new char[]{ ' ', '/' };

        // If the server is running on a windows platform, use
        // the Windows set instead.
        if( isWinPlatform() ){
            invalid = new char[]{ '"', '/', '\\', '*', '?', '<',
            '>', '|', ':' };
        }
        else if( isMacPlatform() ){
            invalid = new char[]{ ':', '/' };
        }
        return invalid;
    }


    /**
     * Simple test to see if the current platform running the server
     * is a unix environment, or windows.
     *
     * @return true for Windows, false for Unix.
     */
    protected boolean isWinPlatform(){

        String platform = System.getProperty( "os.name" );

        if( platform.indexOf( "Win" ) == -1 )
            return false;
        else
            return true;
    }

    /**
     * Simple test to see if the current platform running the server
     * is a Mac.
     *
     * @return true for Mac, false otherwise.
     */
    protected boolean isMacPlatform(){

        String platform = System.getProperty( "os.name" );

        if( platform.indexOf( "Mac" ) == -1 )
            return false;
        else
            return true;
    }
    
    /**
     * Saves native markup data to file. This is used for saving EDT sessions and
     * allows for saving of any markup type.
     * 
     * @param markup
     *            A byte array containing the markup instructions in the format
     *            specified.
     * @param passedMarkupName
     *            The base name of the markup. This allows the markup to be called by a meaningful
     *            name.
     * @param markupNumber
     *            The nth markup to be saved by the user. Given that no two markups may share the
     *            same name a number of added to that name will ensure uniqueness.
     *@param format
     *            The format in which the markup is encoded. The format MUST be one of the values
     *            permissable in the methods for getting markup listings. These are typically,
     *            "dwg, dxf, spiceredt, rdl, hpgl, cgm."
     * 
     */
    public void saveNativeMarkups(byte[]markup, String passedMarkupName, int markupNumber, String format) throws APIException, Exception{

        try{
            Properties properties = getSessionProperties();
            String saveDir = properties.getProperty("NewMarkupSaveDir", "/");
            String extension;
            String markupName = passedMarkupName;
           
            if(markupName == null){
                markupName = "Session";
            }

            // Figure out the file extension
            extension = "mark";
            
            if( format.compareToIgnoreCase("cgm") == 0 ){
                extension = "cgm";
            }
            else if( format.compareToIgnoreCase("dwg") == 0) {
                extension = "dwg";
            }
            else if( format.compareToIgnoreCase("dxfascii") == 0 ){
                extension = "dxf";
            }
            else if( format.compareToIgnoreCase("hpgl") == 0 ){
                extension = "plt";
            }
            else if( format.compareToIgnoreCase("rdl") == 0 ){
                extension = "rdl";
            }
            else if( format.compareToIgnoreCase("spiceredt") == 0 ){
                extension = "edt";
            }
            
            // Get the name of the original file(s). The file name of the first image loaded 
            // forms the substring to the name of the markup file.
            String baseName = originalFiles[0].getName();
            int dotIndex = baseName.lastIndexOf('.');
            int lastDotIndex = -1;
            if(dotIndex != -1){
                lastDotIndex = dotIndex;
            }
            if(lastDotIndex != -1)
                baseName = baseName.substring(0, lastDotIndex);

            String fileName = "AlvozoMarkup-" + baseName + "-" + markupName + "-" + markupNumber + "." + extension;
            
            File markupFile = new File( saveDir, fileName );
            File saveDirectory = new File( saveDir ).getCanonicalFile();
            File markupParent = markupFile.getCanonicalFile().getParentFile();

            // The markup file must be written directly into the save directory.
            if ( markupParent == null || !markupParent.equals( saveDirectory ) ) {
                throw new APIException( "Invalid markup file name: " + fileName );
            }
            
            FileOutputStream fosMarkup = new FileOutputStream( markupFile );
            try {
                fosMarkup.write( markup );
            } finally {
                fosMarkup.close();
            }
            fosMarkup = null;
        }
        catch( Exception ex ){
            throw new APIException("Could not create new markup file: " + ex.getMessage());
        }
    }
    

    /**
     * Given a semicolon-separated filename list and a filepath, return an array of
     * document file objects. Each filename is looked up with findDocumentFile.
     * This is used for original and markup file handling.
     */

    DocumentFile [] parseDocumentFileList(String fileNames,
                                          String filePropertiesPrefix, String filePath,
                                          ClientFile [] clientFiles)
                                          throws Exception {
        int                    index = 0;
        Vector                 fileVector = new Vector();

        for ( StringTokenizer st = new StringTokenizer( fileNames, ";" );
             st.hasMoreTokens(); ) {
            String fileValue = st.nextToken();
            String fileProperties = parameters.getProperty
                (filePropertiesPrefix + "[" + fileVector.size() + "]");

            // Prepare a properties list for this file. It is empty unless
            // the prefix[n] property supplies one.

            Properties xRefProperties = null;

            if ( fileProperties != null ) {
                xRefProperties = parsePropertyList (fileProperties);
            } else {
                xRefProperties = new Properties ();
            }

            // If clientFiles != null, we need to send across the client's file
            // length and lastModified values.

            ClientFile clientFile = null;

            if ( clientFiles != null ) {
                clientFile = clientFiles [index];
                index ++;
                xRefProperties.setProperty ("ClientFileLength", new Long(clientFile.length()).toString());
                xRefProperties.setProperty ("ClientFileLastModified", new Long(clientFile.lastModified()).toString());
            }

            DocumentFile xRef = findDocumentFile ( fileValue, filePath, xRefProperties, false, clientFile );
            fileVector.add ( xRef );
        }

        DocumentFile [] fileArray = new DocumentFile [fileVector.size()];
        fileVector.copyInto(fileArray);
        return fileArray;
    }

    /**
     * Used to find and create the file named in a local File.
     * Concatenates the filepath entry with the filename in XRef (alone if the
     * filepath is not specified. If the final filename isn't valid, an exception is
     * thrown (if isXRef is false) or null returned (if isXRef is true).
     */

    DocumentFile findDocumentFile(String filename,
                                  String filepath,
                                  Properties xRefProperties,
                                  boolean isXRef,
                                  ClientFile clientFile) throws APIException, Exception {
        // First, try the filename and ignore the path (so users do
        // not have to configure a path if they do not want to).

        if (!forcePath) {
            DocumentFile xRef = createDocumentFile (filename, null, xRefProperties, clientFile);

            if ( xRef != null )
                return xRef;
        }

        if ( forcePath ) {
            // Check to see if TEXT FOLLOWED BY '..' followed by text
            // is coming at us. This denotes directories. Search and destroy.
            if ( (filename.indexOf("../") != -1) ||
                 (filename.indexOf("..\\") != -1) ) {
                throw new APIException ("'..' not allowed in file name:" + filename );
            }
        }

        // Second, concatenate the path and filename to determine
        // the result. If filepath is null, just use the name.

        if ( filepath != null ) {
            for ( StringTokenizer pathTok = new StringTokenizer(filepath, ";") ;
                 pathTok.hasMoreTokens(); ) {
                   String path = pathTok.nextToken();

                   DocumentFile xRef = createDocumentFile ( filename, path, xRefProperties, clientFile );

                if ( xRef != null )
                    return xRef;
            }
        }

        // Once here it means we didn't find it.

        String errorString;

        if ( isXRef ) {
            errorString = new String ("Could not find XRef '" + filename + "'");
        } else {
            errorString = new String ("Could not find file '" + filename + "'");
        }

        if ( filepath != null ) {
            errorString += " in path '" + filepath + "'";
        }

        if ( isXRef ) {
            if ( logger != null ) {
                logger.event (errorString);
            }

            return null;
        } else {
            throw new APIException (errorString);
        }
    }

    /**
     * Creates a document file given the name and path.
     * This code by default deals with the File- and URL- protocols. You can
     * override this version to load the original document from any other
     * source such as a database or file system. The filename and filepath
     * are concatenated. return null if the file does not exist (so this method can
     * be used as a quick test for the file). Throw an exception if there
     * is an i/o or other error.
     * @param fileName The filename of the file.
     * @param path The directory or base URL for the file.
     * @param properties The properties for the file.
     * @param clientFile If you wish to create a document file for use remotely
     * this will be non-null and a DocumentFileClient object is created.
     * @return A new DocumentFile object capable of providing access to the
     * document.
     */

    DocumentFile createDocumentFile (String fileName, String path, Properties properties, ClientFile clientFile)  throws APIException, Exception {
        if ( clientFile != null ) {
            return new DocumentFileClient ( clientFile.getPath() + clientFile.getName(), clientFile.getName(), clientFile, properties);
        } else {
            // Drop any query string after the '?'.

            int i = fileName.indexOf("?");

            if ( i != -1 )
                fileName = fileName.substring(0, i);

            try {
                URL fileURL = null;

                if ( path != null ) {
                    if ( path.endsWith("/") ) {
                        fileURL = new URL (new URL(path), fileName);
                    } else {
                        fileURL = new URL (new URL(path + "/"), fileName);
                    }

                    // With ForcePath the file must lie inside the folder: a name that is an
                    // absolute URL or path, or that leads out by '..' (also when encoded), is not
                    // found there.
                    if ( forcePath ) {
                        String folder = new URL (new URL(path.endsWith("/") ? path : path + "/"), ".").toString();
                        String inside = fileURL.toString().startsWith(folder) ? URLDecoder.decode(fileURL.toString().substring(folder.length()), "UTF-8") : "..";

                        if ( ("/" + inside.replace('\\', '/') + "/").indexOf("/../") != -1 )
                            return null;
                    }
                } else {
                    fileURL = new URL(fileName);
                }

                // The file part is just the name of the file after the
                // /.

                String fileURLName = fileURL.getFile();
                i = fileURLName.lastIndexOf("/");

                if ( i != -1 ) {
                    fileURLName = fileURLName.substring(i + 1);
                }

                DocumentFileURL result;

                try {
                    result = new DocumentFileURL ( fileURL.toString (), fileURLName, fileURL, properties);
                } catch (IOException ioe) {
                    // Ignore.

                    result = null;
                }

                return result;
            } catch (MalformedURLException murl) {
                // Invalid filename, must be a file.

                try {
                    File file = null;

                    if ( path != null ) {
                        file = new File (path, fileName);
                    } else {
                        file = new File (fileName);
                    }

                    if ( !file.exists() ) {
                        return null;
                    } else {
                        return new DocumentFilePrivate ( file.getAbsolutePath (), file.getName(), file, properties);
                    }
                } catch (IOException ioe) {
                    throw new APIException ("Malformed filename:" + fileName);
                }
            }
        }
    }

    /**
     * Given a semicolon separated list of name=value pairs,
     * return the properties object that represents it.
     * If a parsing error is seen, throw an exception with the string.
     */

    Properties parsePropertyList ( String pairList ) throws APIException {
        Properties properties = new Properties ();

        for ( StringTokenizer st = new StringTokenizer (pairList, ";"); st.hasMoreTokens(); ) {
            String nameValue = st.nextToken ();

            // The character separating name from value is the first =.

            int i = nameValue.indexOf ( '=' );

            if ( i == -1 ) {
                throw new APIException ( "Invalid property" );
            }

            properties.setProperty ( nameValue.substring(0,i),
                                     nameValue.substring(i+1) );
        }

        return properties;
    }

    /**
    * Return the filename for caching a particular image. The combination
    * of width, height and page constitute the variables involved in this
    * string. Override this method to produce your own filenames.
    */

    String generateThumbnailFilename ( String fileDir, String name, int width, int height, int page ) {
        return new String( fileDir + "/" + name + " at " + width + "x" + height + "-pg " + page + ".jpg");
    }

    /**
     * This determines the subdirectory to use by taking one or two
     * significant characters from the base filename and appending
     * them together to form the subdirectory. If you do not want to use
     * this methodology (say, you want to make use of a database) you
     * can override this function to retrieve the first part of the
     * name.
     */

     String generateThumbnailSubDir ( String name ) {
         String subDirName;

         subDirName = "" + name.charAt(0);

         if ( name.length () > 1 ) {
             subDirName += name.charAt(1);
         }

         return subDirName;
     }

     /**
      * Computes the filedir string from its mutlti-file basis: the names
      * of all original files joined with dots.
      */

    String generateThumbnailFileDir ( DocumentFile [] files ) {
        String fileDir = files [0].getName();

        // Now append all of the other file names with decimal separators.

        for ( int i = 1; i < files.length; i ++ ) {
            fileDir += "." + files[i].getName();
        }

        return fileDir;
    }

    /**
    * Return the cached thumbnail image of a page, or null if thumbnails
    * are not cached, FirstPagesOnly is set or no image is stored.
    */

    public byte [] getPageAsThumbnail ( int page, int width, int height) throws APIException, Exception {
        // Only use the thumbnail cache when it is switched on.

        if ( !cacheThumbnails )
            return null;

        // If we're not permitted to go beyond the first image set in
        // the properties, the cache isn't used either.

        if ( parameters.getProperty("FirstPagesOnly", "false").equals("true") )
            return null;

        String subDir = generateThumbnailSubDir ( originalFiles[0].getName() );
        String fileDir = generateThumbnailFileDir ( originalFiles );

        String filename = generateThumbnailFilename
                ( ThumbnailCacheDir + "/" + subDir + "/" + fileDir, originalFiles[0].getName(),
                 width, height, page );

        // Is the file THERE? Return it if it is.

        FileInputStream fis;

        try {
             fis = new FileInputStream ( filename );
        } catch ( FileNotFoundException ex ) {
            return null;
        }

        byte [] thumbnail = new byte [(int) new File ( filename ).length ()];
        new java.io.DataInputStream ( fis ).readFully ( thumbnail );
        fis.close ();
        fis = null;

        return thumbnail;
    }

    /**
    * Save the thumbnail image of a page into the thumbnail cache, unless
    * thumbnails are not cached or FirstPagesOnly is set.
     *
     * Implementation is based on the flat directory structure -- if
     * you wish to make use of another method of storing things, do
     * what you like.
    */

    public void savePageThumbnail ( byte [] image, int page, int width,
                                   int height ) throws APIException, Exception {
        // Only use the thumbnail cache when it is switched on.

        if ( !cacheThumbnails )
           return;

        // If we're not permitted to go beyond the first image set in
        // the properties, the cache isn't used either.

        if ( parameters.getProperty("FirstPagesOnly", "false").equals("true") )
            return;

        // This might need creating so that the disk cache doesn't
        // have to be set up by hand.

        (new File(ThumbnailCacheDir)).mkdirs();
        String subDir = generateThumbnailSubDir ( originalFiles[0].getName() );
        (new File(ThumbnailCacheDir + "/" + subDir)).mkdirs();

        String fileDir = generateThumbnailFileDir ( originalFiles );
        String fileDirPath = ThumbnailCacheDir + "/" + subDir + "/" +  fileDir;
        (new File(fileDirPath)).mkdirs();
        
        String filename = generateThumbnailFilename ( fileDirPath, originalFiles[0].getName(), width,
                height, page);

        FileOutputStream fos = new FileOutputStream ( filename );
        try {
            fos.write ( image );
        } finally {
            fos.close();
        }
    }

    /**
     * Documents and fonts are cached when CacheDocumentsAndFonts is true,
     * unless FirstPagesOnly is set. Modify this routine to handle caching
     * in other ways.
     */

    public boolean useCache () throws APIException, Exception {

        // If we're not permitted to go beyond the first image set in
        // the properties, the cache isn't used either.

        if ( parameters.getProperty("FirstPagesOnly", "false").equals("true") )
            return false;

        if ( config.getProperty("CacheDocumentsAndFonts", "false").equals("true") ) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Return the cache identifier for the current combination of original
     * and markup files, and set the document cache directory.
     * <p>
     * The index file of the first original file is read first; entries whose
     * original file has changed in length or modification time are dropped
     * together with their cache directories.
     *
     * @param lastModified The version stamp used in a new cache ID.
     * @param cachestring The prefix of a new cache ID.
     * @param createFresh If true, a new cache ID is created and stored in the
     * index; otherwise the stored ID is returned, or null if there is none.
     */

    public String getDocCacheID ( long lastModified, String cachestring, boolean createFresh ) throws APIException, Exception {
        FileInputStream istream = null;
        ObjectInputStream in = null;
        String result = null;
        CacheDocumentIndex docIndex = null;
        boolean indexFileOpened = false;
        boolean cacheInvalidated = false;
        String indexFileName = null;
        String subDirName = null;
        
        cacheIndex = new HashMap ();

        try {
            // Attempt to open the index file for this document.

            subDirName = generateSubDir( originalFiles[0].getName() );

            (new File (documentCacheDir + "/" + subDirName)).mkdirs();

            indexFileName = documentCacheDir + "/" + subDirName + "/" + originalFiles[0].getName() + ".idx";

            istream = new FileInputStream ( indexFileName );
            in = new ObjectInputStream ( istream );
            indexFileOpened = true;
        }   catch ( FileNotFoundException fe ) {
            // No index yet.
        }   catch ( IOException ioe ) {
            // Unreadable index, treated as missing.
            if ( istream != null )
                istream.close ();
        }

        if ( indexFileOpened ) {
            try
            {
            while ( true ) {
                CacheDocumentIndex indexEntry = (CacheDocumentIndex) in.readObject ();
                boolean keepCacheEntry = true;

                // We've got a record in place, see if it matches
                // any of the original files. The record holds the length
                // and time of the first file of its combined name.

                for ( int i=0; i < originalFiles.length; i ++ ) {
                    if ( indexEntry.getFileName().toUpperCase().startsWith(originalFiles[i].getName ().toUpperCase()) ) {
                        if ( remoteFiles ) {
                            long clientLength = Long.valueOf ( originalFiles [i].getProperties().getProperty("ClientFileLength")).longValue();
                            long clientLastModified = Long.valueOf ( originalFiles [i].getProperties().getProperty("ClientFileLastModified")).longValue();

                            if ( (clientLength != indexEntry.length()) ||
                                    (clientLastModified != indexEntry.lastModified()) ) {
                                // Record has changed, delete the cache
                                // and all of its contents.
                                // Delete the cache stores.

                                DeleteCacheElement (new File (documentCacheDir + "/" + subDirName + "/" + originalFiles[0].getName()));
                                DeleteCacheElement (new File (indexEntry.getDocCacheDir()));
                                cacheInvalidated = true;
                                keepCacheEntry = false;
                            }
                        } else {
                            // Examine the last modified time of the local file's cache entries.

                            File localFile = originalFiles[i].getLocalFile ();

                            if( useIntegrationID ){
                                if( localFile.length() != indexEntry.length()){
                                    DeleteCacheElement ( new File ( documentCacheDir + "/" +
                                        subDirName + "/" + integrationID ) );

                                    DeleteCacheElement ( new File ( indexEntry.getDocCacheDir () ) );
                                    cacheInvalidated = true;
                                    keepCacheEntry= false;
                                }
                            }
                            else if ( ( localFile.lastModified () != indexEntry.lastModified()) ||
                                    ( localFile.length () != indexEntry.length() ) ) {
                                // Record has changed, delete the cache
                                // and all of its contents.
                                // Delete the cache stores.

                                DeleteCacheElement ( new File ( documentCacheDir + "/" +
                                                                subDirName + "/" + originalFiles[0].getName() ) );

                                DeleteCacheElement ( new File ( indexEntry.getDocCacheDir () ) );

                                cacheInvalidated = true;
                                keepCacheEntry = false;
                            }
                        }
                    }
                }

                // If it's still okay, re-add the record.

                if ( keepCacheEntry )
                    cacheIndex.put( indexEntry.getFileName(), indexEntry );
            }
        }
        catch ( EOFException ex ) {
            in.close();
            istream.close();
            // This is okay, too.
        }
           catch ( ClassNotFoundException ex ) {
            in.close();
        }
        catch ( IOException ex ) {
            // Don't care.
            in.close();
        }
        }

        // If we have a cache index whose records are not valid,
        // the cache file itself is invalid. Delete the root index.

        if ( cacheInvalidated && indexFileName != null ) {
            (new File ( indexFileName ) ).delete ();
        }

        // Now see if we have an index record for the combination of
        // original + markup files currently expected. Note that calling
        // this with true and having an expected filename will result in the
        // creation of a new cache and possibly the removal of an old one,
        // but not of the file of course (which already is in the cache).

        String combinedFileName = new String(originalFiles[0].getName());

        for ( int i=1; i < originalFiles.length; i ++ ) {
            combinedFileName = combinedFileName + "." + originalFiles[i].getName();
        }

        if ( markupFiles != null && (useIntegrationID == false)) {
            for ( int i=0; i < markupFiles.length; i ++ ) {
                // Do not add cachable files to the cache name (annotations,
                // external markup files and svg files).

                if ( (markupFiles[i].getName().endsWith(".xms") == false) &&
                        (markupFiles[i].getName().endsWith(".svg") == false))
                    combinedFileName = combinedFileName + "." + markupFiles[i].getName();
            }
        }

        if ( createFresh ) {
            // Set up the DocDir member directory.

            if ( DocDir == null ) {
                generateDocDir ();
            }

            String cacheID = getNewCacheID ( lastModified, cachestring );
                        
            // Create an index entry for these files.

            CacheDocumentIndex indexRecord = new CacheDocumentIndex ( originalFiles [0],
            combinedFileName, cacheID, DocDir);

            cacheIndex.put ( combinedFileName, indexRecord );

            // Rewrite the cacheIndex file.

            // The subdirectory name MUST be kept in synch between this
            // section and the section which examined the cache above
            // the last modified info.

            FileOutputStream fostream = null;

            try {
            subDirName = generateSubDir( originalFiles[0].getName() );

            (new File (documentCacheDir + "/" + subDirName)).mkdirs();
            indexFileName = documentCacheDir + "/" + subDirName + "/" + originalFiles [0].getName () + ".idx";
            fostream = new FileOutputStream ( indexFileName );
            ObjectOutputStream out = new ObjectOutputStream ( fostream );
            Iterator cacheElements = cacheIndex.values().iterator();

            while ( cacheElements.hasNext() ) {
                CacheDocumentIndex element = (CacheDocumentIndex) cacheElements.next ();
                out.writeObject(element);
            }

            out.close();  // Results in existing stream + fostream being closed as well.
            out = null;
            fostream = null;
        }
            catch ( FileNotFoundException ex ) {
                // Ignore.
        }
            catch ( IOException ex ) {
                // Ignore.
                fostream.close();
        }

            result = new String (cacheID);
        } else {
            // Look to see if a cache exists. If it does, return
            // the record and use its directory.

            docIndex = (CacheDocumentIndex) cacheIndex.get(combinedFileName);
            if ( docIndex != null ) {
                DocDir = docIndex.getDocCacheDir();
                result = docIndex.getDocCacheID ();
            }
        }

        // Remove the index file if a file named after the combined
        // document names cannot be created.
        if ( !checkFilename(combinedFileName) ) {
            (new File ( indexFileName )).delete();
        }

        return result;
    }

    /**
     * Retreive the id to use when caching fonts (which are not file specific).
     * The font name can be the logical name (helvetica, and so forth) or
     * it can be a specific font name.
     */

    public String getFontCacheID ( String fontName, short fontHeight, String cachestring ) throws APIException, Exception {
        String subFontDir = generateSubDir( fontName );
        (new File (fontCacheDir + "/" + subFontDir)).mkdirs();
        fontGlyphDir = fontCacheDir + "/" + subFontDir + "/" + fontName;

        // ':' and '&' characters are replaced so that user specified
        // names make usable file names.

        fontGlyphDir = fontGlyphDir.replace(':', '-');
        fontGlyphDir = fontGlyphDir.replace('&', '-');

        String cacheID = new String (cachestring + fontName + "." + fontHeight);

        // The same replacement for the cache ID.

        cacheID = cacheID.replace(':', '-');
        cacheID = cacheID.replace('&', '-');

        return cacheID;
    }

    /**
     * Save an array of bytes to the named filename.
     * The bytes are written compressed through an object stream.
     */

    public void saveCacheObject ( byte [] object, String filename ) throws APIException, Exception {
        String cacheDirectory = getCacheDir();
        (new File ( cacheDirectory)).mkdirs();
        filename = cacheDirectory + "/" + filename + ".cch";

        if( checkFilename( filename ) == false )
            return;

        FileOutputStream fileos = null;

        try
        {
        fileos = new FileOutputStream ( filename );
        DeflaterOutputStream dos = new DeflaterOutputStream ( fileos );
        ObjectOutputStream os = new ObjectOutputStream ( dos );

        os.writeInt (object.length);
        os.write (object);
        os.close ();
        dos.close ();
        fileos.close ();
        os = null;
        dos = null;
        fileos = null;
        }
        catch ( FileNotFoundException ex ) {
            throw new CacheException (ex);
        } catch ( IOException ex ) {
            fileos.close ();
            throw new CacheException (ex);
        }
    }

    /**
     * Return true if the system can write to the filename specified
     * (use this to verify the cache path and filename validity).
     */

    boolean checkFilename ( String filename ) {
        File file = new File ( filename );

        if( file.exists() )
            return true;

        file.mkdirs();
        file.delete();

        try{
            boolean success = file.createNewFile();

            if( !success )
                return false;
        } catch ( IOException ioe ){
            return false;
        }

        if( !file.exists() )
            return false;

        file.delete();
        return true;
    }

    /**
     * Return the cached object given the filename, or null
     * if the filename does not exist or cannot be read whole.
     */

    public byte [] getCacheObject ( String filename ) throws APIException, Exception {
        byte [] object = null;

        (new File ( getCacheDir() )).setLastModified ( new java.util.Date().getTime() );
        filename = getCacheDir() + "/" + filename + ".cch";

        if( checkFilename( filename ) == false )
            return null;

        FileInputStream fileis = null;

        try
        {
        fileis = new FileInputStream ( filename );
        InflaterInputStream iis = new InflaterInputStream ( fileis );
        ObjectInputStream is = new ObjectInputStream ( iis );

        int size = is.readInt ();
        object = new byte [size];

        // Keep reading until the whole buffer has been filled.

        for ( int nread = 0; nread < size; ) {
            int status = is.read ( object, nread, size - nread );

            if ( status == -1 )
                throw new EOFException ();

            nread += status;
        }

        is.close ();
        iis.close ();
        fileis.close ();
        is = null;
        iis = null;
        fileis = null;
        }
        catch ( FileNotFoundException ex ) {
            return null;
        } catch ( IOException ex ) {
            // A cache file that cannot be read whole gives no object.
            fileis.close ();
            return null;
        }

        return object;
    }

    /**
     * Return true if the filename is a valid cache file.
     */

    public boolean checkCacheObject ( String filename ) throws APIException, Exception {
        filename = getCacheDir() + "/" + filename + ".cch";
        File file = new File ( filename );

        return ( file.exists() );
    }

    /**
     * General method to set any property you wish.
     */

    public void setProperty(String property, String value) throws APIException, Exception
    {
        parameters.setProperty(property, value);
    }

    /**
     * Delete the cache object with the name identifier.
     * Return true if the file was deleted.
     */

    public boolean deleteCacheObject ( String filename ) throws APIException, Exception {
        filename = getCacheDir () + "/" + filename + ".cch";
        File file = new File ( filename );

        return ( file.delete() );
    }

    void generateDocDir ( ) {
        DocDir = new String ( documentCacheDir );

        String theName = originalFiles[0].getName();

        if(useIntegrationID)
        	theName = integrationID;
        	
        DocDir += "/" + theName.charAt(0);

        if(theName.length() > 1){
            DocDir += theName.charAt(1);
            DocDir = DocDir.trim();
        }

        // Generate the portion of the filename based on the first and
        // last original files.

        if(originalFiles.length > 1){
            theName = originalFiles[originalFiles.length-1].getName();

            DocDir += "/" + theName.charAt(0);

            if(theName.length() > 1){
                DocDir += theName.charAt(1);
                DocDir = DocDir.trim();
            }
        }

        String fileName = "";

        if(!useIntegrationID){
            fileName = new String( originalFiles[0].getName() );

            for(int i=1; i < originalFiles.length; i++){
                fileName += "." + originalFiles[i].getName();
            }

            if ( markupFiles != null ) {
                for ( int i=0; i < markupFiles.length; i ++ ) {
                    // Do not add cachable files to the cache name (annotations,
                    // external markup files and svg files).

                    if ( (markupFiles[i].getName().endsWith(".xms") == false) &&
                         (markupFiles[i].getName().endsWith(".svg") == false)) {
                        fileName += "." + markupFiles[i].getName();
                    }
            }
            }
        }else{
            fileName = integrationID;
        }

        DocDir += "/" + fileName;
        DocDir = DocDir.trim();
    }

    /**
    * Delete the cached structure as well as any subdirectories and their contents.
    * The contents are removed by "DeleteFiles".
    */

    void DeleteCacheElement ( File directory ) {
        DeleteFiles ( directory ); // Removes all files within the directory.

        // Now remove any *.idx file along with the directory entry.

        (new File(directory.getAbsolutePath() + ".idx")).delete();

        directory.delete();
    }

    /**
    * Static method to remove the contents of a directory, recursing into
    * subdirectories.
    */

    static void DeleteFiles ( File directory ) {

        String [] files = directory.list();

        if ( files == null )
            return;

        for (int i=0; i < files.length; i ++) {
            // Check to see if it's a file or a subdirectory.

            File file = new File(directory.getAbsolutePath() + "/" + files[i]);

            if (file.isDirectory()) {
                // Recurse on the subdirectory

                DeleteFiles(file);
            }

            // The file could be a normal file or directory, so just attempt to delete
            // it below.

            file.delete();
        }

    }

    /**
     * The generic method which retrieves the built cache
     * directory. This is the absolute path to where the files
     * should physically be saved.
     */

    String getCacheDir () {
        if ( useFontDir ) {
            return fontGlyphDir;
        } else {
            return DocDir;
        }
    }

    /**
     * Returns the subdirectory for the filename. The name is generated
     * by taking the first two characters of the filename.
     */

    String generateSubDir ( String filename ) {
    	
        if(useIntegrationID){
        	filename = integrationID;
        }
        
        return filename.substring(0,Math.min(2,filename.length())).trim();
    }

	public String getNewCacheID(long lastModified, String cacheID) throws APIException, Exception {
		String cacheString;
		synchronized (sdf) {
			cacheString = sdf.format(new Date());
		}
		String hashCode = Integer.toHexString(this.hashCode());
		String classHashCode = Integer.toHexString(getClass().getName().hashCode());
		return new String(cacheID + classHashCode + "." + hashCode + "."
				+ lastModified + "." + cacheString);
	}

	public void setOriginalFiles(DocumentFile[] newFiles) throws APIException, Exception {
		originalFiles = newFiles;
	}

	public void setMarkupFiles(DocumentFile[] newFiles) throws APIException, Exception {
		markupFiles = newFiles;
	}

    public void setIntegrationID( String newIntegrationID ) throws APIException, Exception{
            integrationID = newIntegrationID;
    }
}
