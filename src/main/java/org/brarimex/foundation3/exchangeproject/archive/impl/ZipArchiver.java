/*
 * Collects files to be zipped, keyed by their path inside the archive, and writes them with a text
 * document that is stored as "content.xml". addFile expands recursive directories into one entry
 * per file and rejects a path that is already taken. addContentFile must be called before
 * archive(), which writes every collected entry in the order it was added and then "content.xml"
 * as the last entry, encoded as UTF-8. Any failure is logged and rethrown as a
 * ProjectArchiverException.
 */
package org.brarimex.foundation3.exchangeproject.archive.impl;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.commons.compress.archivers.ArchiveException;
import org.apache.commons.compress.archivers.ArchiveOutputStream;
import org.apache.commons.compress.archivers.ArchiveStreamFactory;
import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipArchiveOutputStream;
import org.apache.commons.io.IOUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.brarimex.foundation3.exchangeproject.archive.ProjectArchiverException;
import org.brarimex.foundation3.exchangeproject.items.StorableFile;

/**
 * The target file is not opened until archive() is called, so addFile and addContentFile only
 * change fields in memory.
 */
public class ZipArchiver
    extends AbstractArchiver
{

    private static final Log LOG = LogFactory.getLog( ZipArchiver.class );

    /**
     * Zip file
     */
    private File _arhiveFile;

    /**
     * A LinkedHashMap keeps insertion order, so entries are written in the order they were added,
     * and the children of a directory follow each other.
     */
    private Map<String, StorableFile> _fileMap;
    /**
     * Content for "content.xml"
     */
    private String _content;

    /**
     * A null target is rejected at once. The content starts as null, so archive() fails until
     * addContentFile has been called.
     */
    public ZipArchiver( File archiveFile )
        throws ProjectArchiverException
    {
        if ( archiveFile == null )
        {
            throw new ProjectArchiverException( Messages.getString( "ZipArchiver.3" ) ); //$NON-NLS-1$
        }
        setArhiveFile( archiveFile );
        setFileMap( new LinkedHashMap<String, StorableFile>() );
        setContent( null );
    }

    @Override
    public void addContentFile( String content )
        throws ProjectArchiverException
    {
        // An empty string is rejected as well as null. A later call replaces earlier content.
        if ( content == null || content.isEmpty() )
        {
            throw new ProjectArchiverException( Messages.getString( "ZipArchiver.4" ) ); //$NON-NLS-1$
        }
        setContent( content );
    }

    @Override
    public void addFile( StorableFile storableFile )
        throws ProjectArchiverException
    {
        if ( storableFile == null )
        {
            throw new ProjectArchiverException( Messages.getString( "ZipArchiver.0" ) ); //$NON-NLS-1$
        }
        String archivePath = storableFile.getArchivePath();
        // A path that is already mapped is refused, and the message names both files. The first
        // file stays in the map, and the check runs again for every expanded child.
        StorableFile existed = getFileMap().get( archivePath );
        if ( existed != null )
        {
            throw new ProjectArchiverException( String.format( Messages.getString( "ZipArchiver.1" ), archivePath, //$NON-NLS-1$
                                                               existed.getFile().getAbsolutePath(),
                                                               storableFile.getFile().getAbsolutePath() ) );
        }
        File directory = storableFile.getFile();

        // Only a directory marked recursive is expanded. For example, archive path "res" over a
        // directory holding a.txt and sub/b.txt yields "res/a.txt" and "res/sub/b.txt". A
        // directory that is not marked recursive falls through to the else branch and becomes a
        // single entry.
        if ( ( directory != null ) && directory.isDirectory() && storableFile.isRecursive() )
        {
            File[] files = directory.listFiles();

            if ( files.length > 0 )
            {
                for ( File f : files )
                {
                    // Every child is marked recursive, so nested directories are expanded all the
                    // way down.
                    addFile( new StorableFile( f, archivePath + "/" + f.getName(), true ) ); //$NON-NLS-1$
                }
            }
            else
            {
                if ( LOG.isDebugEnabled() )
                {
                    LOG.debug( "Storing empty dir: " + directory.getPath() ); //$NON-NLS-1$
                }
                // An empty directory is stored as its own entry so that it still appears in the
                // zip.
                getFileMap().put( archivePath, storableFile );
            }
        }
        else
        {
            if ( LOG.isDebugEnabled() )
            {
                LOG.debug( "Storing file: " + directory.getPath() ); //$NON-NLS-1$
            }
            getFileMap().put( archivePath, storableFile );
        }
    }

    @Override
    public void archive()
        throws ProjectArchiverException
    {
        FileOutputStream fileOutputStream = null;
        ArchiveOutputStream out = null;
        // Records whether the last entry written was closed. The finally block uses it to choose
        // which stream to close.
        boolean closedArhiveEntry = false;
        try
        {
            // Checked before the output stream is opened, so a missing content string leaves the
            // target file untouched.
            if ( getContent() == null )
            {
                throw new ProjectArchiverException( Messages.getString( "ZipArchiver.2" ) ); //$NON-NLS-1$
            }
            fileOutputStream = new FileOutputStream( getArhiveFile() );
            out = createArhiveStream( fileOutputStream );
            closedArhiveEntry = false;

            for ( String entryPath : getFileMap().keySet() )
            {
                final ZipArchiveEntry zipentry = new ZipArchiveEntry( getFileMap().get( entryPath ).getFile(), entryPath );
                out.putArchiveEntry( zipentry );

                final File file = getFileMap().get( entryPath ).getFile();
                // A directory gets an entry with no data. Only regular files have bytes copied
                // into the zip.
                if ( !file.isDirectory() )
                {
                    InputStream is = new FileInputStream( file );
                    try
                    {
                        IOUtils.copy( is, out );
                    }
                    finally
                    {
                        is.close();
                    }
                }
                out.closeArchiveEntry();
                closedArhiveEntry = true;
            }
            // Reset before the "content.xml" entry is opened, so a failure while writing it leaves
            // the flag false.
            closedArhiveEntry = false;
            out.putArchiveEntry( new ZipArchiveEntry( "content.xml" ) ); //$NON-NLS-1$
            // The content is always encoded as UTF-8, whatever the platform default is.
            InputStream in = IOUtils.toInputStream( getContent(), "UTF-8" ); //$NON-NLS-1$
            IOUtils.copy( in, out );
            in.close();
            out.closeArchiveEntry();
            closedArhiveEntry = true;
        }
        catch ( FileNotFoundException e )
        {
            // Each checked failure is logged with its stack trace and then wrapped.
            LOG.error( e, e );
            throw new ProjectArchiverException( e );
        }
        catch ( ArchiveException e )
        {
            LOG.error( e, e );
            throw new ProjectArchiverException( e );
        }
        catch ( IOException e )
        {
            LOG.error( e, e );
            throw new ProjectArchiverException( e );
        }
        finally
        {
            try
            {
                // Closing the zip stream finishes the archive, which requires every entry to be
                // closed. When an entry may still be open, only the raw file stream is closed.
                if ( ( out != null ) && closedArhiveEntry )
                {
                    out.close();
                }
                else if ( fileOutputStream != null )
                {
                    fileOutputStream.close();
                }
            }
            catch ( IOException e )
            {
                // A failure while closing is wrapped but not logged.
                throw new ProjectArchiverException( e );
            }
        }
    }

    /**
     * It creates arhive steam from specified parameters.
     * 
     * @param fileOutputStream
     * @return
     * @throws ArchiveException
     */
    private ArchiveOutputStream createArhiveStream( FileOutputStream fileOutputStream )
        throws ArchiveException
    {
        // The ZIP output stream is obtained through the generic Commons Compress factory.
        ArchiveOutputStream out =
            new ArchiveStreamFactory().createArchiveOutputStream( ArchiveStreamFactory.ZIP, fileOutputStream );

        // Always writing Unicode extra fields keeps the exact file names readable by unzip tools
        // that ignore the archive's name encoding.
        if ( out instanceof ZipArchiveOutputStream )
        {
            ( (ZipArchiveOutputStream) out ).setCreateUnicodeExtraFields( ZipArchiveOutputStream.UnicodeExtraFieldPolicy.ALWAYS );
        }
        else
        {
            // Any other stream type only logs a warning and is still used as it is.
            if ( LOG.isWarnEnabled() )
            {
                LOG.warn( "Stream should be instance of ZipArchiveOutputStream" ); //$NON-NLS-1$
            }
        }
        return out;
    }

    /**
     * Returns a zip file
     * 
     * @return a zip file.
     */
    private File getArhiveFile()
    {
        return _arhiveFile;
    }

    /**
     * Returns a content for "content.xml"
     * 
     * @return a content for "content.xml"
     */
    private String getContent()
    {
        return _content;
    }

    /**
     * @return the fileMap
     */
    private Map<String, StorableFile> getFileMap()
    {
        return _fileMap;
    }

    /**
     * Sets a zip file
     * 
     * @param arhiveFile - a zip file to set.
     */
    private void setArhiveFile( File arhiveFile )
    {
        _arhiveFile = arhiveFile;
    }

    /**
     * Sets a content for "content.xml"
     * 
     * @param content - a content for "content.xml" to set.
     */
    private void setContent( String content )
    {
        _content = content;
    }

    /**
     * @param fileMap
     *            the fileMap to set
     */
    private void setFileMap( Map<String, StorableFile> fileMap )
    {
        _fileMap = fileMap;
    }

}
