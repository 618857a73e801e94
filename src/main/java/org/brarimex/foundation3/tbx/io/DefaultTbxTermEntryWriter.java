package org.brarimex.foundation3.tbx.io;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;

import org.brarimex.foundation.locale.Locale;
import org.brarimex.foundation3.tbx.TbxConstants;
import org.brarimex.foundation3.tbx.TbxTag;
import org.brarimex.foundation3.tbx.TbxTermEntry;

/**
 * Writes a TBX document: root and header at construction, entries, closing tags at close.
 */
public class DefaultTbxTermEntryWriter implements TbxTermEntryWriter {

	private static final String UTF8 = "UTF-8"; //$NON-NLS-1$

	private final Writer _writer;

	/**
	 * A null encoding means UTF-8.
	 */
	public DefaultTbxTermEntryWriter(OutputStream output, String encoding, Locale sourceLocale) {
		String charset = encoding == null ? UTF8 : encoding;
		try {
			_writer = new OutputStreamWriter(output, charset);
			// The reader's validation rewrites the root tag line, so it stays alone.
			write(String.format("<?xml version=\"1.0\" encoding=\"%s\"?>\n<%s type=\"%s\" xml:lang=\"%s\">\n", charset, //$NON-NLS-1$
					TbxTag.ROOT, TbxConstants.DEFAULT_ROOT_ATTRIBUTE, sourceLocale.toIANALocaleCode()));
			write(String.format("<%s><%s><%s><%s>%s</%4$s></%3$s></%2$s></%1$s>\n<%s><%s>\n", TbxTag.HEADER, //$NON-NLS-1$
					TbxTag.FILE_DESCRIPTION, TbxTag.SOURCE_DESCRIPTION, TbxTag.PARAGRAPH,
					Messages.getString("DefaultTbxTermEntryWriter.1"), TbxTag.TEXT, TbxTag.BODY)); //$NON-NLS-1$
		} catch (IOException e) {
			throw new RuntimeException(Messages.getString("DefaultTbxTermEntryWriter.0"), e); //$NON-NLS-1$
		}
	}

	@Override
	public void close() {
		write(String.format("</%s></%s></%s>\n", TbxTag.BODY, TbxTag.TEXT, TbxTag.ROOT)); //$NON-NLS-1$
		try {
			_writer.close();
		} catch (IOException e) {
			throw new RuntimeException(Messages.getString("DefaultTbxTermEntryWriter.0"), e); //$NON-NLS-1$
		}
	}

	@Override
	public void writeTermEntry(TbxTermEntry termEntry) {
		write(termEntry.getXml() + "\n"); //$NON-NLS-1$
	}

	private void write(String text) {
		try {
			_writer.write(text);
		} catch (IOException e) {
			throw new RuntimeException(Messages.getString("DefaultTbxTermEntryWriter.0"), e); //$NON-NLS-1$
		}
	}
}
