package org.brarimex.tm3.solr.glossary.info;

import org.brarimex.tm3.api.TmURIParseException;
import org.brarimex.tm3.api.glossary.GlossarySynchronizerManager;
import org.brarimex.tm3.commonlayer.util.ConnectionString;

/**
 * A glossary in a local embedded Solr repository, addressed by its directory ("file://" URL).
 * With writeToWf the connector keeps a Wordfast text copy of the glossary in the directory.
 */
public class LocalSolrGlossaryConnectionInfo extends AbstractSolrGlossaryConnectionInfo {

	private static final long serialVersionUID = 1L;

	private String _path;

	private boolean _writeToWf;

	private GlossarySynchronizerManager _synchronizerManager;

	/**
	 * Takes the directory from the "file://" URL, which also becomes the display name.
	 */
	public LocalSolrGlossaryConnectionInfo(String url) throws TmURIParseException {
		ConnectionString cs = ConnectionString.newLocalInstance().fromText(url);
		_path = cs.getPath();
		setName(cs.toText());
	}

	@Override
	public boolean equals(Object obj) {
		if (!super.equals(obj)) {
			return false;
		}
		LocalSolrGlossaryConnectionInfo other = (LocalSolrGlossaryConnectionInfo) obj;
		return _writeToWf == other._writeToWf && ((_path == null) ? other._path == null : _path.equals(other._path));
	}

	public String getPath() {
		return _path;
	}

	public GlossarySynchronizerManager getSynchronizerManager() {
		return _synchronizerManager;
	}

	@Override
	public int hashCode() {
		return 31 * (31 * super.hashCode() + (_writeToWf ? 1231 : 1237)) + ((_path == null) ? 0 : _path.hashCode());
	}

	public boolean isWriteToWf() {
		return _writeToWf;
	}

	public void setWriteToWf(boolean writeToWf) {
		_writeToWf = writeToWf;
	}
}
