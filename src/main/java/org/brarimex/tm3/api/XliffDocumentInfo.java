/*
 * Pairs a parsed XLIFF document with the string id that identifies it.
 */
package org.brarimex.tm3.api;

import org.brarimex.foundation3.xliff.model.XliffDocument;

public interface XliffDocumentInfo
{
	XliffDocument getDocument();

	String getDocumentId();
}
