package org.brarimex.foundation3.tbx.io;

import org.brarimex.foundation3.tbx.TbxTermEntry;

/**
 * Writes term entries into one TBX document, which close ends.
 */
public interface TbxTermEntryWriter {

	void close();

	void writeTermEntry(TbxTermEntry termEntry);
}
