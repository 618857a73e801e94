/*
 * Copies a Solr core directory into an empty target directory and reads a core's header from its
 * core.properties. Each public call first takes an in-process reentrant lock, then locks each
 * directory it touches through an OS file lock on a core.lock file, and releases both in finally
 * blocks. Held directory locks are tracked per absolute path in _lockInfo, which tryToLockDir and
 * tryToUnlockDir share. Errors surface as TmException subtypes with localized messages.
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
import java.util.Objects;
import java.util.Properties;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.Validate;
import org.brarimex.tm3.api.TmException;
import org.brarimex.tm3.api.TmIoException;
import org.brarimex.tm3.api.TmLockedException;
import org.brarimex.tm3.commonlayer.model.SolrServerHeader;

public class CoresRepositoryManager {
  private static final String URL_SEPARATOR = "/"; //$NON-NLS-1$
  
  /**
   * Serializes the public methods within this instance; the file locks only guard against other
   * processes, because a JVM holds a FileLock for the whole process.
   */
  private final ReentrantLock LOCK = new ReentrantLock();
  /**
   * Keyed by absolute directory path; an entry exists only while that directory's lock is held.
   */
  private final Map<String, LockInfo> _lockInfo = new LinkedHashMap<String, LockInfo>();

  /**
   * Returns true once the copy completes. A failed lock throws, I/O errors become TmIoException,
   * and false is returned only if a lock entry comes back unusable.
   */
  public boolean copyCores(String sourceCoreDir, String targetCoreDir) throws TmException {
    LOCK.lock();
    try {
      if (StringUtils.isEmpty(sourceCoreDir) || StringUtils.isEmpty(targetCoreDir)) {
        throw new TmException(String.format(Messages.getString("CoresRepositoryManager.1"), //$NON-NLS-1$
            sourceCoreDir, targetCoreDir));
      }

      LockInfo srcInfo = null;
      LockInfo tgtInfo = null;
      try {
        srcInfo = tryToLockDir(sourceCoreDir);
        tgtInfo = tryToLockDir(targetCoreDir);

        boolean canUseSrcDirectory = srcInfo != null && srcInfo.getLock() != null;
        boolean canUseTgtDirectory = srcInfo != null && srcInfo.getLock() != null;
        if (canUseSrcDirectory && canUseTgtDirectory) {
          return copyCoresInternal(sourceCoreDir, targetCoreDir);
        }

      } catch (IOException e) {
        throw new TmIoException(String.format(Messages.getString("CoresRepositoryManager.2"), e.getMessage())); //$NON-NLS-1$
      } finally {
        // Unlocking runs even when locking the target failed, so a source lock taken first is
        // still released; a null info is ignored.
        tryToUnlockDir(srcInfo);
        tryToUnlockDir(tgtInfo);
      }

    } finally {
      LOCK.unlock();
    }
    return false;
  }

  /**
   * Reads core.properties of the given core while holding its directory lock and builds a
   * SolrServerHeader from it; returns null if the lock entry is unusable.
   */
  public SolrServerHeader loadSolrHeader(String sourceCoreDir) throws TmException {
    LOCK.lock();
    try {
      if (StringUtils.isEmpty(sourceCoreDir)) {
        throw new TmException(
            String.format(Messages.getString("CoresRepositoryManager.12"), sourceCoreDir)); //$NON-NLS-1$

      }

      InputStream input = null;
      LockInfo srcInfo = null;
      try {
        srcInfo = tryToLockDir(sourceCoreDir);

        boolean canUseSrcDirectory = srcInfo != null && srcInfo.getLock() != null;
        if (canUseSrcDirectory) {          
          Path pathToSrcCoreProperties = Paths.get(sourceCoreDir, "core.properties"); //$NON-NLS-1$
          input = new FileInputStream(pathToSrcCoreProperties.toFile());
          final Properties properties = new Properties();
          properties.load(input);        

          return SolrServerHeader.fromSolrPropertiesReader(properties);
        }
      } catch (IOException e) {
        throw new TmIoException(
            String.format(Messages.getString("CoresRepositoryManager.2"), e.getMessage()));
      } finally {
        if (Objects.nonNull(input)) {
          try {
            input.close();
          } catch (IOException e) {
            throw new TmIoException(e.getMessage(), e.getCause());
          }
        }

        tryToUnlockDir(srcInfo);
      }
    } finally {
      LOCK.unlock();
    }
    return null;
  }

  /**
   * Rewrites the target core.properties with dataDir set to the source's data folder name, but
   * only when the copied file lacks dataDir; an existing value is kept and the file is not
   * rewritten.
   */
  private void addInstanceDirToTgtProperties(Path pathToTgtCoreProperties, String dataFolderName)
      throws TmIoException {
    final Properties properties = new Properties();

    InputStream input = null;
    FileOutputStream output = null;

    try {
      input = new FileInputStream(pathToTgtCoreProperties.toFile());
      properties.load(input);
      if (properties.get("dataDir") == null) {
        properties.setProperty("dataDir", dataFolderName); //$NON-NLS-1$
        // The file is truncated here and the whole property set, including the new key, is written
        // back.
        output = new FileOutputStream(pathToTgtCoreProperties.toFile());
        properties.store(output, "Written by cores repository manager."); //$NON-NLS-1$
      }
    } catch (FileNotFoundException e) {
      throw new TmIoException(e.getMessage());
    } catch (IOException e) {
      throw new TmIoException(e.getMessage());
    } finally {
      if (input != null) {
        try {
          input.close();
        } catch (IOException e) {
          throw new TmIoException(e.getMessage());
        }
      }
      if (output != null) {
        try {
          output.close();
        } catch (IOException e) {
          throw new TmIoException(e.getMessage());
        }
      }
    }
  }

  /**
   * The source must exist and contain core.properties; the target must exist and hold at most one
   * entry, which leaves room for the core.lock file that tryToLockDir has already created there.
   */
  private void assertCopyPosibble(String sourceCoreDir, String targetCoreDir) throws TmException {
    File file = new File(sourceCoreDir);
    if (file.exists()) {
      int dataFolderCount = 0;
      int coreFileCount = 0;
      for (String filename : file.list()) {
        if (filename.startsWith("data")) //$NON-NLS-1$
          dataFolderCount++;
        else
          if (filename.equals("core.properties")) //$NON-NLS-1$
            coreFileCount++;
      }
      // Names in one directory are unique, so the count is 0 or 1 and this only rejects a missing
      // core.properties.
      if (coreFileCount != 1) {
        throw new TmException(String.format(Messages.getString("CoresRepositoryManager.4"), //$NON-NLS-1$
            sourceCoreDir));
      }
    } else
      throw new TmIoException(String.format(Messages.getString("CoresRepositoryManager.5"), //$NON-NLS-1$
          sourceCoreDir));

    // check target dir
    file = new File(targetCoreDir);
    if (!file.exists())
      throw new TmIoException(String.format(Messages.getString("CoresRepositoryManager.6"), //$NON-NLS-1$
          targetCoreDir));

    if (file.list().length > 1) {
      throw new TmIoException(String.format(Messages.getString("CoresRepositoryManager.7"), //$NON-NLS-1$
          targetCoreDir));
    }
  }

  /**
   * Copies in this order: data folder, core.properties, dataDir patch, files folder. Files.copy
   * without REPLACE_EXISTING fails if the target already has core.properties. A failure midway
   * leaves the already copied parts in the target and is rethrown as TmException with only the
   * message.
   */
  private boolean copyCoresInternal(String sourceCoreDir, String targetCoreDir)
      throws TmException, IOException {
    // pre-check
    assertCopyPosibble(sourceCoreDir, targetCoreDir);
    String dataFolderName = getDataFolderName(sourceCoreDir);

    Path pathToSrcDataFolder = Paths.get(sourceCoreDir, dataFolderName);
    Path pathToSrcCoreProperties = Paths.get(sourceCoreDir, "core.properties"); //$NON-NLS-1$
    Path pathToSrcFilesFolder = Paths.get(sourceCoreDir, "files"); //$NON-NLS-1$

    Path pathToTgtDataFolder = Paths.get(targetCoreDir, dataFolderName);
    Path pathToTgtCoreProperties = Paths.get(targetCoreDir, "core.properties"); //$NON-NLS-1$
    Path pathToTgtFilesFolder = Paths.get(targetCoreDir, "files"); //$NON-NLS-1$

    // Start the copy
    try {
      // Only copy data if the directory existed
      if (pathToSrcDataFolder.toFile().exists()) {
        FileUtils.copyDirectory(pathToSrcDataFolder.toFile(), pathToTgtDataFolder.toFile());
      }
      Files.copy(pathToSrcCoreProperties, pathToTgtCoreProperties);
      addInstanceDirToTgtProperties(pathToTgtCoreProperties, dataFolderName);
      // only copy files if the directory existed
      if (pathToSrcFilesFolder.toFile().exists()) {
        FileUtils.copyDirectory(pathToSrcFilesFolder.toFile(), pathToTgtFilesFolder.toFile());
      }
            
      return true;
    } catch (Exception e) {
      throw new TmException(e.getMessage());
    }
  }

  /**
   * Joins with a forward slash; for example "/cores/a" and "core.properties" give
   * "/cores/a/core.properties", and a trailing slash on dir would be doubled.
   */
  private String createPath(String dir, String filename) {
    return dir.concat(URL_SEPARATOR).concat(filename);
  }

  /**
   * Returns the first entry whose name starts with "data", in the unspecified order File.list
   * gives, or null if there is none.
   */
  private String getDataFolder(String sourceCoreDir) {
    File file = new File(sourceCoreDir);
    for (String fileName : file.list()) {
      if (fileName.startsWith("data")) //$NON-NLS-1$
        return fileName;
    }
    return null;
  }

  /**
   * Prefers the dataDir property and falls back to a "data*" entry when it is empty or missing.
   * For example, no dataDir and the entries conf, data and core.properties give "data". If neither
   * yields a name, an IOException is thrown, and a failure to close the stream would replace it.
   */
  private String getDataFolderName(String sourceCoreDir) throws IOException {
    final Properties properties = new Properties();
    InputStream input = null;
    try {
      String pathToProperties = createPath(sourceCoreDir, "core.properties"); //$NON-NLS-1$
      input = new FileInputStream(new File(pathToProperties));
      properties.load(input);
      String dataName = properties.getProperty("dataDir"); //$NON-NLS-1$
      if (StringUtils.isEmpty(dataName)) {
        dataName = getDataFolder(sourceCoreDir);
      }
      if (StringUtils.isEmpty(dataName)) {
        throw new IOException(Messages.getString("CoresRepositoryManager.8")); //$NON-NLS-1$
      } else
        return dataName;
    } catch (IOException exception) {
      throw exception;
    } finally {
      if (input != null) {
        input.close();
      }
    }
  }

  private Path getLockPath(String dir) {
    return Paths.get(dir, "core.lock"); //$NON-NLS-1$
  }

  /**
   * Returns the existing entry if this absolute path is already tracked, without taking a new
   * lock. Otherwise it creates core.lock and any missing parent directories, opens a write channel
   * and calls tryLock, which returns null when another process holds the lock.
   */
  private LockInfo tryToLockDir(String coreDir) throws TmLockedException {
    Validate.notNull(coreDir);

    File dir = new File(coreDir);
    String path = dir.getAbsolutePath();
    LockInfo lockInfo = _lockInfo.get(path);
    if (lockInfo == null) {
      lockInfo = new LockInfo();
      lockInfo.setPath(path);
      Path lockPath = getLockPath(path);
      FileChannel fileChannel = null;
      FileLock fileLock = null;
      Exception exc = null;
      boolean locked = false;
      try {
        File file = lockPath.toFile();
        // A directory named core.lock cannot be locked; the exception thrown here is caught below
        // and reported as a plain lock failure.
        if (file.exists() && file.isDirectory()) {
          throw new TmLockedException(
              String.format(Messages.getString("CoresRepositoryManager.9"), lockPath)); //$NON-NLS-1$
        } else {
          file.getParentFile().mkdirs();
          fileChannel = FileChannel.open(lockPath, StandardOpenOption.WRITE,
              StandardOpenOption.CREATE);
          fileLock = fileChannel.tryLock();
          locked = (fileLock != null);
        }
      } catch (Exception e) {
        exc = e;
      }

      // On any failure the channel is closed so the handle does not stay open, and a
      // TmLockedException naming the core directory is thrown.
      if (!locked) {
        if (fileChannel != null) {
          try {
            fileChannel.close();
          } catch (IOException e) {
            if (exc == null) exc = e;
          }
        }
        throw new TmLockedException(
            String.format(Messages.getString("CoresRepositoryManager.10"), coreDir));
      }

      lockInfo.setChannel(fileChannel);
      lockInfo.setLock(fileLock);
      _lockInfo.put(path, lockInfo);
    }

    return lockInfo;
  }

  /**
   * Removes the tracking entry and deletes core.lock, then releases the lock and closes the
   * channel, closing it even if the release fails. If either step fails, a TmLockedException
   * carries the last error's message, so a close error overrides a release error.
   */
  private void tryToUnlockDir(LockInfo lockInfo) throws TmLockedException {
    if (lockInfo != null) {
      _lockInfo.remove(lockInfo.getPath());
      getLockPath(lockInfo.getPath()).toFile().delete();
      Exception exc = null;
      FileChannel fileChannel = lockInfo.getChannel();
      FileLock fileLock = lockInfo.getLock();
      try {
        fileLock.release();
      } catch (Exception e) {
        exc = e;
      } finally {
        try {
          fileChannel.close();
        } catch (IOException e) {
          exc = e;
        }
      }

      if (exc != null) {
        throw new TmLockedException(String.format(Messages.getString("CoresRepositoryManager.11"), //$NON-NLS-1$
            lockInfo.getPath(), exc.getMessage()));
      }
    }
  }

  /**
   * Ties together a locked directory's absolute path, its open channel and its lock, so that
   * unlocking can release both; tryToLockDir fills it in.
   */
  class LockInfo {
    private FileChannel _channel;
    private FileLock _lock;
    private String _path;

    public FileChannel getChannel() {
      return _channel;
    }

    public FileLock getLock() {
      return _lock;
    }

    public String getPath() {
      return _path;
    }

    public void setChannel(FileChannel channel) {
      _channel = channel;
    }

    public void setLock(FileLock lock) {
      _lock = lock;
    }

    public void setPath(String path) {
      _path = path;
    }

  }

}
