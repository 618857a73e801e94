/*
 * Copies a core directory, meaning its data folder, its core.properties and an optional files
 * folder, into a target directory that may hold nothing but a lock file. copyCores lets one caller
 * at a time through a ReentrantLock and takes an exclusive file lock on a core.lock file in both
 * directories via tryToLockDir. It then runs the checks and the copy and releases both locks
 * through tryToUnlockDir. Between those calls the open channels and locks are kept in _lockInfo by
 * absolute path, and that map is touched only while the ReentrantLock is held.
 */
package org.brarimex.tm3.solr;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.Validate;
import org.brarimex.tm3.api.TmException;
import org.brarimex.tm3.api.TmIoException;
import org.brarimex.tm3.api.TmLockedException;

public class CoresRepositoryManager
{
    private static final String URL_SEPARATOR = "/";

    /**
     * Held for the whole of copyCores, so one instance runs one copy at a time and _lockInfo, a
     * plain LinkedHashMap, is never used by two threads at once.
     */
    private final ReentrantLock LOCK;

    /**
     * Maps an absolute directory path to the channel and file lock this instance currently holds
     * on that directory's core.lock.
     */
    private final Map<String, LockInfo> _lockInfo;

    public CoresRepositoryManager()
    {
        LOCK = new ReentrantLock();
        _lockInfo = new LinkedHashMap<String, LockInfo>();
    }

    public boolean copyCores(String sourceCoreDir, String targetCoreDir)
            throws TmException
    {
        LOCK.lock();
        try
        {
            // Empty paths are rejected before any lock file is created.
            if (StringUtils.isEmpty(sourceCoreDir)
                    || StringUtils.isEmpty(targetCoreDir))
            {
                throw new TmException(String.format(
                        Messages.getString("CoresRepositoryManager.1"), //$NON-NLS-1$
                        sourceCoreDir, targetCoreDir));
            }
            LockInfo srcInfo = null, tgtInfo = null;
            try
            {
                // The source is locked before the target; if the target lock throws, tgtInfo stays
                // null and the finally block still releases the source lock.
                srcInfo = tryToLockDir(sourceCoreDir);
                tgtInfo = tryToLockDir(targetCoreDir);

                boolean canUseSrcDirectory = srcInfo != null && srcInfo
                        .getLock() != null;
                boolean canUseTgtDirectory = srcInfo != null && srcInfo
                        .getLock() != null;
                // Returns true only when the copy ran; every other path ends at the false below or
                // in an exception.
                if (canUseSrcDirectory && canUseTgtDirectory)
                    return copyCoresInternal(sourceCoreDir, targetCoreDir);
            }
            catch (IOException e)
            {
                throw new TmIoException(String.format(
                        Messages.getString("CoresRepositoryManager.2"), //$NON-NLS-1$
                        e.getMessage()));
            }
            finally
            {
                // Unlocking deletes each core.lock file again; a null LockInfo, left by a lock
                // attempt that threw, is skipped.
                tryToUnlockDir(srcInfo);
                tryToUnlockDir(tgtInfo);
            }
        }
        finally
        {
            LOCK.unlock();
        }

        return false;
    }

    private void addInstanceDirToTgtProperties(Path pathToTgtCoreProperties,
            String dataFolderName) throws TmIoException
    {
        Properties properties = new Properties();
        InputStream input = null;
        FileOutputStream output = null;
        try
        {
            input = new FileInputStream(pathToTgtCoreProperties.toFile());
            properties.load(input);

            // dataDir is written only when core.properties lacks it, so the copied core names the
            // data folder found in the source; an existing value is kept and the file is not
            // rewritten.
            Object instanceDir = properties.get("dataDir"); //$NON-NLS-1$
            if (instanceDir == null)
            {
                properties.setProperty("dataDir", dataFolderName); //$NON-NLS-1$

                // The file is reopened for writing while the input stream is still open, and store
                // replaces the whole file with the loaded properties plus dataDir.
                output = new FileOutputStream(
                        pathToTgtCoreProperties.toFile());
                properties.store(output, "Written by cores repository manager."); //$NON-NLS-1$
            }
        }
        catch (FileNotFoundException e)
        {
            throw new TmIoException(e.getMessage());
        }
        catch (IOException e)
        {
            throw new TmIoException(e.getMessage());
        }
        finally
        {
            if (input != null)
            {
                try
                {
                    input.close();
                }
                catch (IOException e)
                {
                    throw new TmIoException(e.getMessage());
                }
            }
            if (output != null)
            {
                try
                {
                    output.close();
                }
                catch (IOException e)
                {
                    throw new TmIoException(e.getMessage());
                }
            }
        }
    }

    /**
     * The source must exist with exactly one entry whose name starts with data and exactly one
     * core.properties, so data and data_old together fail, while entries such as core.lock are
     * ignored. The target must exist and hold at most one entry.
     */
    private void assertCopyPosibble(String sourceCoreDir, String targetCoreDir)
            throws TmException
    {
        File file = new File(sourceCoreDir);
        if (file.exists())
        {
            int dataFolderCount = 0, coreFileCount = 0;
            String[] files = file.list();
            for (String filename : files)
            {
                if (filename.startsWith("data")) //$NON-NLS-1$
                    dataFolderCount++;
                else if (filename.equals("core.properties")) //$NON-NLS-1$
                    coreFileCount++;
            }

            if (dataFolderCount != 1)
                throw new TmException(String.format(
                        Messages.getString("CoresRepositoryManager.3"), //$NON-NLS-1$
                        sourceCoreDir));
            if (coreFileCount != 1)
                throw new TmException(String.format(
                        Messages.getString("CoresRepositoryManager.4"), //$NON-NLS-1$
                        sourceCoreDir));
        }
        else
        {
            throw new TmIoException(String.format(
                    Messages.getString("CoresRepositoryManager.5"), //$NON-NLS-1$
                    sourceCoreDir));
        }

        file = new File(targetCoreDir);
        if (!file.exists())
        {
            throw new TmIoException(String.format(
                    Messages.getString("CoresRepositoryManager.6"), //$NON-NLS-1$
                    targetCoreDir));
        }

        // One entry is allowed because tryToLockDir has already created core.lock in the target
        // before this runs, so an otherwise empty target lists exactly that file.
        if (file.list().length > 1)
        {
            throw new TmIoException(String.format(
                    Messages.getString("CoresRepositoryManager.7"), //$NON-NLS-1$
                    targetCoreDir));
        }
    }

    private boolean copyCoresInternal(String sourceCoreDir,
            String targetCoreDir) throws TmException, IOException
    {
        assertCopyPosibble(sourceCoreDir, targetCoreDir);

        // The name comes from the source's dataDir property or, without one, from a scan for an
        // entry starting with data.
        String dataFolderName = getDataFolderName(sourceCoreDir);

        Path pathToSrcDataFolder = Paths.get(sourceCoreDir, dataFolderName);
        Path pathToSrcCoreProperties = Paths.get(sourceCoreDir,
                "core.properties"); //$NON-NLS-1$
        Path pathToSrcFilesFolder = Paths.get(sourceCoreDir, "files"); //$NON-NLS-1$
        Path pathToTgtDataFolder = Paths.get(targetCoreDir, dataFolderName);
        Path pathToTgtCoreProperties = Paths.get(targetCoreDir,
                "core.properties"); //$NON-NLS-1$
        Path pathToTgtFilesFolder = Paths.get(targetCoreDir, "files"); //$NON-NLS-1$

        try
        {
            FileUtils.copyDirectory(pathToSrcDataFolder.toFile(),
                    pathToTgtDataFolder.toFile());
            // Files.copy without options throws if the target core.properties already exists; the
            // check above leaves room only for the lock file.
            Files.copy(pathToSrcCoreProperties, pathToTgtCoreProperties);
            addInstanceDirToTgtProperties(pathToTgtCoreProperties,
                    dataFolderName);
            // The files folder is optional and copied only when the source has one.
            if (pathToSrcFilesFolder.toFile().exists())
            {
                FileUtils.copyDirectory(pathToSrcFilesFolder.toFile(),
                        pathToTgtFilesFolder.toFile());
            }
        }
        catch (Exception e)
        {
            // Every failure is rewrapped as a TmException carrying only the message; anything
            // copied before the failure stays in the target.
            throw new TmException(e.getMessage());
        }

        return true;
    }

    private String createPath(String dir, String filename)
    {
        // Joins with a forward slash, e.g. /cores/a and core.properties give
        // /cores/a/core.properties.
        return dir.concat(URL_SEPARATOR).concat(filename);
    }

    private String getDataFolder(String sourceCoreDir)
    {
        File file = new File(sourceCoreDir);

        // Returns the first entry whose name starts with data in the order File.list reports them,
        // which the platform does not define, or null when none does.
        String[] files = file.list();
        for (String fileName : files)
        {
            if (fileName.startsWith("data")) //$NON-NLS-1$
                return fileName;
        }
        return null;
    }

    private String getDataFolderName(String sourceCoreDir) throws IOException
    {
        Properties properties = new Properties();
        InputStream input = null;

        try
        {
            String pathToProperties = createPath(sourceCoreDir,
                    "core.properties"); //$NON-NLS-1$
            input = new FileInputStream(new File(pathToProperties));

            properties.load(input);
            String dataName = properties.getProperty("dataDir"); //$NON-NLS-1$
            // An empty or missing dataDir falls back to scanning the directory; if that finds
            // nothing as well, an IOException is thrown.
            if (StringUtils.isEmpty(dataName))
                dataName = getDataFolder(sourceCoreDir);

            if (StringUtils.isEmpty(dataName))
            {
                throw new IOException(
                        Messages.getString("CoresRepositoryManager.8")); //$NON-NLS-1$
            }

            return dataName;
        }
        catch (IOException exception)
        {
            throw exception;
        }
        finally
        {
            if (input != null)
                input.close();
        }
    }

    private Path getLockPath(String dir)
    {
        // Each core directory is locked through a core.lock file directly inside it.
        return Paths.get(dir, "core.lock"); //$NON-NLS-1$
    }

    private LockInfo tryToLockDir(String coreDir) throws TmLockedException
    {
        Validate.notNull(coreDir);
        File dir = new File(coreDir);

        String path = dir.getAbsolutePath();
        // A path already in _lockInfo is returned as is, so locking the same directory twice gives
        // one shared LockInfo rather than a second file lock.
        LockInfo lockInfo = _lockInfo.get(path);

        if (lockInfo == null)
        {
            lockInfo = new LockInfo();
            lockInfo.setPath(path);

            Path lockPath = getLockPath(path);
            FileChannel fileChannel = null;
            FileLock fileLock = null;
            Exception exc = null;
            boolean locked = false;
            try
            {
                File file = lockPath.toFile();
                // A directory in place of the lock file cannot be opened as a channel, so it is
                // reported as locked up front.
                if (file.exists() && file.isDirectory())
                {
                    throw new TmLockedException(String.format(Messages
                            .getString("CoresRepositoryManager.9"), //$NON-NLS-1$
                            lockPath));
                }

                // The parent is the core directory itself, so a missing core directory is created
                // here; that is why the existence checks in assertCopyPosibble pass for a new
                // target.
                file.getParentFile().mkdirs();

                // CREATE makes the lock file if needed. tryLock returns null when another process
                // holds a lock on it and throws if this JVM already does; both cases end in the
                // TmLockedException below.
                fileChannel = FileChannel.open(lockPath, StandardOpenOption
                        .WRITE, StandardOpenOption.CREATE);
                fileLock = fileChannel.tryLock();
                locked = fileLock != null;
            }
            catch (Exception e)
            {
                exc = e;
            }

            // On failure the channel is closed so no file handle stays open, and the thrown
            // message names only the directory, not the caught exception.
            if (!locked)
            {
                if (fileChannel != null)
                {
                    try
                    {
                        fileChannel.close();
                    }
                    catch (IOException e)
                    {
                        if (exc == null)
                            exc = e;
                    }
                }

                throw new TmLockedException(String.format(Messages.getString(
                        "CoresRepositoryManager.10"), //$NON-NLS-1$
                        coreDir));
            }

            lockInfo.setChannel(fileChannel);
            lockInfo.setLock(fileLock);
            _lockInfo.put(path, lockInfo);
        }

        return lockInfo;
    }

    private void tryToUnlockDir(LockInfo lockInfo) throws TmLockedException
    {
        Exception exc = null;
        if (lockInfo != null)
        {
            // The entry is removed and core.lock deleted before the lock is released; the result
            // of the delete is not checked.
            _lockInfo.remove(lockInfo.getPath());

            Path lockPath = getLockPath(lockInfo.getPath());
            File file = lockPath.toFile();
            file.delete();

            FileChannel fileChannel = lockInfo.getChannel();
            FileLock fileLock = lockInfo.getLock();
            try
            {
                // Release and close are both attempted; if both fail, the close error is the one
                // reported.
                fileLock.release();
            }
            catch (Exception e)
            {
                exc = e;
            }
            finally
            {
                try
                {
                    fileChannel.close();
                }
                catch (IOException e)
                {
                    exc = e;
                }
            }
        }
        // Thrown only after cleanup, so a release failure never keeps the channel from being
        // closed.
        if (exc != null)
            throw new TmLockedException(String.format(
                    Messages.getString("CoresRepositoryManager.11"), //$NON-NLS-1$
                    lockInfo.getPath(), exc.getMessage()));
    }

    /**
     * Bundles the open channel, its file lock and the absolute directory path for one locked core
     * directory.
     */
    class LockInfo
    {
        private FileChannel _channel;

        private FileLock _lock;

        private String _path;

        public FileChannel getChannel()
        {
            return _channel;
        }

        public FileLock getLock()
        {
            return _lock;
        }

        public String getPath()
        {
            return _path;
        }

        public void setChannel(FileChannel channel)
        {
            _channel = channel;
        }

        public void setLock(FileLock lock)
        {
            _lock = lock;
        }

        public void setPath(String path)
        {
            _path = path;
        }
    }
}
