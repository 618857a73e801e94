package org.brarimex.foundation3.validation;

import java.io.InputStream;
import java.util.Map;

import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

/** Serves the DTD and the schemas of one validation from memory. */
public class ValidationEntityResolver implements EntityResolver {

	private final Map<String, InputStream> _catalog;

	private InputStream _dtd;

	/**
	 * @param catalog schema streams keyed by target namespace
	 */
	public ValidationEntityResolver(Map<String, InputStream> catalog) {
		_catalog = catalog;
	}

	public void setDTD(InputStream dtd) {
		_dtd = dtd;
	}

	public Map<String, InputStream> getCatalog() {
		return _catalog;
	}

	/**
	 * Unknown ids return null, so the parser resolves them itself.
	 */
	@Override
	public InputSource resolveEntity(String publicId, String systemId) {
		InputStream stream = null;
		if (systemId != null && systemId.toLowerCase().endsWith(".dtd")) {
			stream = _dtd;
		} else if (systemId != null) {
			stream = _catalog.get(systemId);
		}
		if (stream == null) {
			return null;
		}
		InputSource result = new InputSource(stream);
		result.setPublicId(publicId);
		result.setSystemId(systemId);
		return result;
	}
}
