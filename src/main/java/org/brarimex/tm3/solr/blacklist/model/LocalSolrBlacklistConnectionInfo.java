package org.brarimex.tm3.solr.blacklist.model;

import org.brarimex.tm3.api.TmURIParseException;
import org.brarimex.tm3.commonlayer.util.ConnectionString;

/**
 * A blacklist in a local embedded Solr repository, addressed by its directory ("file://" URL).
 */
public class LocalSolrBlacklistConnectionInfo extends BaseSolrBlacklistConnectionInfo {

	private static final long serialVersionUID = 1L;

	private String _path;

	/**
	 * Takes the directory from the "file://" URL, which also becomes the display name.
	 */
	public LocalSolrBlacklistConnectionInfo(String url) throws TmURIParseException {
		ConnectionString cs = ConnectionString.newLocalInstance().fromText(url);
		_path = cs.getPath();
		setName(cs.toText());
	}

	@Override
	public boolean equals(Object obj) {
		if (!super.equals(obj)) {
			return false;
		}
		String path = ((LocalSolrBlacklistConnectionInfo) obj)._path;
		return (_path == null) ? path == null : _path.equals(path);
	}

	public String getPath() {
		return _path;
	}

	@Override
	public int hashCode() {
		return 31 * super.hashCode() + ((_path == null) ? 0 : _path.hashCode());
	}
}
