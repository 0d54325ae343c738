/*
 * Lists directory entries for a file picker, starting at a root directory and moving through
 * changeDirectory. listAvailableFiles runs the current directory through a CertificateFilter and
 * wraps each kept entry in an AvailableFile, with a parent entry first except at the root. The
 * filter keeps entries whose name ends in a matching extension and whose size is at most 200 KB,
 * plus any other entry that is a directory. getInstance hands out one shared instance, so its
 * current directory persists between callers.
 */
package com.melletix.k9.activity.misc;

import java.io.File;
import java.io.FilenameFilter;
import java.util.LinkedList;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Class used to browse files in file system.
 * 
 */
public class FileExplorer
{

    /**
     * Instance of this class
     */
    private static FileExplorer instance = null;
    /**
     * Char which is file path separator
     */
    private final String        separator  = "/";

    /**
     * Top of browsing: isRootDirectory compares against it to suppress the parent entry, and the
     * adapter strips its path from chosen files.
     */
    protected File              rootDirectory;
    private File                currentDirectory;
    private final String        parentPath = "../";

    /**
     * Represents file types which FileExplorer can handle
     */
    public static enum SUPPORTED_FILE_TYPES
    {
        PFX,
        CER,
        PFX_AND_CER,
        ALL
    }

    /**
     * @param rootDirectory new instance of FileExplorer will use this argument as root directory; no parent
     * entry is listed for this directory. Ignored once an instance exists.
     * 
     * @return FileExplorer instance
     */
    public static FileExplorer getInstance( File rootDirectory )
    {
        if ( instance == null )
            instance = new FileExplorer( rootDirectory ) ;
        return instance ;
    }

    /**
     * @param rootDirectory
     *            see {@link #getInstance(File)}
     */
    public FileExplorer( File rootDirectory )
    {
        super() ;
        this.rootDirectory = rootDirectory ;
        this.currentDirectory = this.rootDirectory ;
    }

    public File[] listCertificateFiles( File directory, FileExplorer.SUPPORTED_FILE_TYPES fileType )
    {
        // Entry order is whatever File.listFiles returns, which is not guaranteed to be sorted.
        return directory.listFiles( new CertificateFilter( this, fileType ) ) ;
    }

    /**
     * One list row: a display name, which gets a trailing separator for directories, and the path
     * acted on when it is tapped.
     */
    public class AvailableFile
    {

        final FileExplorer  explorer  ;
        private String      name      ;
        private String      path      ;
        @SuppressWarnings( "unused" )
        private boolean     selected  ;

        public AvailableFile( FileExplorer explorer, String name, String path )
        {
            super() ;
            this.explorer = explorer ;
            this.name = name ;
            this.path = path ;
            this.selected = false ;
        }

        public String getName()
        {
            return name ;
        }

        public String getPath()
        {
            return path ;
        }
    }

    /**
     * Filter used to filter files in file explorer
     *
     */
    public class CertificateFilter implements FilenameFilter
    {

        final FileExplorer  explorer      ;
        File          currentFile   ;
        private String          pattern       ;

        /**
         * PFX allows pfx or p12 and CER allows cer; the else branch, reached by PFX_AND_CER,
         * allows pfx, p12, cer and crt.
         */
        public CertificateFilter( FileExplorer explorer, SUPPORTED_FILE_TYPES fileType )
        {
            super() ;
            this.explorer = explorer ;
            if ( fileType == SUPPORTED_FILE_TYPES.ALL )
            {
                pattern = ".*" ;
            }
            else if ( fileType == SUPPORTED_FILE_TYPES.PFX )
            {
                pattern = "pfx|p12" ;
            }
            else if ( fileType == SUPPORTED_FILE_TYPES.CER )
            {
                pattern = "cer" ;
            }
            else
            {
                pattern = "pfx|p12|cer|crt" ;
            }
        }

        @Override
        public boolean accept( File dir, String filename )
        {
            // Rebuilds the full path from dir and filename so the size and directory checks act on
            // the real entry.
            this.currentFile = new File( dir.getAbsolutePath() + this.explorer.separator + filename ) ;
            // Matching names pass when their size in whole kilobytes is at most 200: 205823 bytes
            // gives 200 and passes, 205824 gives 201 and fails. With ALL any name containing a dot
            // counts as matching; other names pass only as directories.
            return Pattern.matches( ".*\\.(" + pattern + ")", filename ) ? !( ( this.currentFile.length() / 1024 ) > maxFileSizeKb )
                    : this.currentFile.isDirectory() ;
        }
    }

    private final double maxFileSizeKb = 200 ;

    public List<AvailableFile> listAvailableFiles( SUPPORTED_FILE_TYPES fileType )
    {
        List<AvailableFile> availableFiles = new LinkedList<AvailableFile>() ;

        // At the root no parent entry is added, so this list offers no way above rootDirectory.
        if ( !isRootDirectory( this.currentDirectory ) )
        {
            availableFiles.add( new AvailableFile( this, parentPath, this.currentDirectory.getParent() ) ) ;
        }
        for ( File element : this.listCertificateFiles( this.currentDirectory, fileType ) )
        {

            // The trailing separator marks directories in the display name only; the path stays
            // unchanged.
            if ( element.isDirectory() )
                availableFiles.add( new AvailableFile( this, element.getName() + separator, element.getPath() ) ) ;
            else
                availableFiles.add( new AvailableFile( this, element.getName(), element.getPath() ) ) ;
        }
        return availableFiles ;
    }

    public List<AvailableFile> changeDirectory( File path, SUPPORTED_FILE_TYPES fileType )
    {
        // The new directory persists on the shared instance for later listAvailableFiles calls.
        this.currentDirectory = path ;
        return this.listAvailableFiles( fileType ) ;
    }

    protected boolean isRootDirectory( File currentDirectory )
    {

        // Path strings are compared ignoring case, so /sdcard and /SDCARD count as the same root.
        return this.rootDirectory.getPath().equalsIgnoreCase( currentDirectory.getPath() ) ? true : false ;
    }

}
