/*
 * Iterator-style source of XLIFF documents that can restart through reset and write documents back
 * through save.
 */
package org.brarimex.tm3.api;

import java.io.IOException;

public interface XliffDocumentProvider
{
	boolean hasNext();

	XliffDocumentInfo next() throws IOException;

	void reset();

	void save(XliffDocumentInfo documentInfo) throws IOException;
}
