package org.brarimex.foundation3.solr.model.analyzer;

/**
 * One analyzed token: its text, start and end offsets in the analyzed text, position increment and
 * payload bytes (null when it has none).
 */
public class TokenInfo {

	private String _text;
	private int _start;
	private int _end;
	private int _position;
	private byte[] _payload;

	public int getEnd() {
		return _end;
	}

	public byte[] getPayload() {
		return _payload;
	}

	public int getPosition() {
		return _position;
	}

	public int getStart() {
		return _start;
	}

	public String getText() {
		return _text;
	}

	public void setEnd(int end) {
		_end = end;
	}

	public void setPayload(byte[] payload) {
		_payload = payload;
	}

	public void setPosition(int position) {
		_position = position;
	}

	public void setStart(int start) {
		_start = start;
	}

	public void setText(String text) {
		_text = text;
	}
}
