/*
 * Stand-in for the Caché Java binding's CharacterStream, not the real library: only what the back end calls,
 * run on the H2 stand-in server (see StandInServer).
 */
package com.intersys.classes;

import java.io.Reader;
import java.io.StringReader;

public class CharacterStream {

	private final String _text;

	public CharacterStream(String text) {
		_text = text;
	}

	public Reader getReader() {
		return new StringReader(_text);
	}
}
