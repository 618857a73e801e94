package org.brarimex.foundation3.xml.transformation;

import java.io.File;
import java.util.Map;

/**
 * Settings of one pooled XSL transformation: its name, the sheet file, the URI map used to resolve
 * references from the sheet, and the pool's maximum idle and initial sizes.
 */
public class XslTransformInitParameters {

	private final String _transformationName;

	private final File _xslFile;

	private final Map<String, File> _uriMap;

	private final int _maxNumObjects;

	private final int _initNumObjects;

	public XslTransformInitParameters(String transformationName, File xslFile, Map<String, File> uriMap,
			int maxNumObjects, int initNumObjects) {
		_transformationName = transformationName;
		_xslFile = xslFile;
		_uriMap = uriMap;
		_maxNumObjects = maxNumObjects;
		_initNumObjects = initNumObjects;
	}

	public String getTransformationName() {
		return _transformationName;
	}

	public File getXslFile() {
		return _xslFile;
	}

	public Map<String, File> getUriMap() {
		return _uriMap;
	}

	public int getMaxNumObjects() {
		return _maxNumObjects;
	}

	public int getInitNumObjects() {
		return _initNumObjects;
	}
}
