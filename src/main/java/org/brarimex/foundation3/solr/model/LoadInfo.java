package org.brarimex.foundation3.solr.model;

import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;

/**
 * State the embedded client keeps for one instance directory: the reference count, the name of
 * the loaded core and the file lock with its channel.
 */
public class LoadInfo {

	private String _path;
	private String _collectionName;
	private int _count;
	private FileChannel _channel;
	private FileLock _lock;

	public FileChannel getChannel() {
		return _channel;
	}

	public String getCollectionName() {
		return _collectionName;
	}

	public int getCount() {
		return _count;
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

	public void setCollectionName(String collectionName) {
		_collectionName = collectionName;
	}

	public void setCount(int count) {
		_count = count;
	}

	public void setLock(FileLock lock) {
		_lock = lock;
	}

	public void setPath(String path) {
		_path = path;
	}
}
