package org.brarimex.foundation3.solr.model.client;

import java.io.IOException;
import java.util.Collection;
import java.util.Collections;

import org.apache.solr.client.solrj.impl.BinaryRequestWriter;
import org.apache.solr.client.solrj.request.UpdateRequest;
import org.apache.solr.common.util.ContentStream;

/**
 * An UpdateRequest whose body is sent in the javabin format instead of XML, so documents may carry
 * values XML cannot hold (byte buffers, named lists in the update context).
 */
public class BinaryUpdateRequest extends UpdateRequest {

	private static final long serialVersionUID = -5113575262911000305L;

	private static final BinaryRequestWriter WRITER = new BinaryRequestWriter();

	@Override
	public Collection<ContentStream> getContentStreams() throws IOException {
		return Collections.singletonList(WRITER.getContentStream(this));
	}
}
