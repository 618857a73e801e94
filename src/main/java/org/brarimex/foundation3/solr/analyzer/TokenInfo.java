package org.brarimex.foundation3.solr.analyzer;

/**
 * Legacy token description: text, character range, position increment and payload.
 *
 * @deprecated use org.brarimex.foundation3.solr.model.analyzer.TokenInfo
 */
@Deprecated
public class TokenInfo {

	private String _text;
	private HighlightRange _range;
	private int _position;
	private byte[] _payload;

	public void setPayload(byte[] payload) {
		_payload = payload;
	}

	public void setPosition(int position) {
		_position = position;
	}

	public void setRange(HighlightRange range) {
		_range = range;
	}

	public void setText(String text) {
		_text = text;
	}
}
