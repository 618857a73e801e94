package org.brarimex.tm3.solr.tm.model;

import java.util.regex.Pattern;

import org.brarimex.tm3.api.TmURIParseException;
import org.brarimex.tm3.commonlayer.util.ConnectionString;

/**
 * A TM in a local embedded Solr repository, addressed by its directory. The URL form is
 * "file://" followed by the directory.
 */
public class LocalSolrTmConnectionInfo extends BaseSolrTmConnectionInfo {

	private static final long serialVersionUID = 1L;

	public static final Pattern RE_TM_LOGIN = ConnectionString.LOCAL_PATTERN;

	private String _path;

	public LocalSolrTmConnectionInfo() {
	}

	/**
	 * Takes the directory from the "file://" URL, which also becomes the display name.
	 */
	public LocalSolrTmConnectionInfo(String url) throws TmURIParseException {
		ConnectionString cs = ConnectionString.newLocalInstance().fromText(url);
		_path = cs.getPath();
		setName(cs.toText());
	}

	@Override
	public boolean equals(Object obj) {
		if (!super.equals(obj)) {
			return false;
		}
		String path = ((LocalSolrTmConnectionInfo) obj)._path;
		return (_path == null) ? path == null : _path.equals(path);
	}

	public String getPath() {
		return _path;
	}

	@Override
	public int hashCode() {
		return 31 * super.hashCode() + ((_path == null) ? 0 : _path.hashCode());
	}

	public void setPath(String path) {
		_path = path;
	}
}
