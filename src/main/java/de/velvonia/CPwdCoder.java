package de.velvonia;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * Encodes the password that the login dialog keeps in the server config, so it is not stored as
 * typed; decode reverses encode.
 */
public final class CPwdCoder {

	private CPwdCoder() {
	}

	public static String encode(String pwd) {
		// Base64 of the UTF-8 bytes, e.g. "SYS" becomes "U1lT". A null pwd throws
		// NullPointerException.
		return Base64.getEncoder().encodeToString(pwd.getBytes(StandardCharsets.UTF_8));
	}

	public static String decode(String encoded) {
		// Input that is not Base64 throws IllegalArgumentException.
		return new String(Base64.getDecoder().decode(encoded), StandardCharsets.UTF_8);
	}
}
