/* Stand-in for WebSphere 6.1's com.ibm.ws.security.util.WSEncoderDecoder (password encoding). */
package com.ibm.ws.security.util;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

/** WebSphere's {xor} encoding: each UTF-8 byte XOR '_', then base64. */
public class WSEncoderDecoder {
	private static final String XOR = "{xor}";

	/** @param s plain text
	 *  @return "{xor}" + the encoded text; null for null */
	public String encode(String s) {
		return s == null ? null : XOR + Base64.getEncoder().encodeToString(xor(s.getBytes(StandardCharsets.UTF_8)));
	}

	/** @param s text from {@link #encode(String)}
	 *  @return the plain text; a value without "{xor}" comes back unchanged */
	public String decode(String s) {
		return s == null || !s.startsWith(XOR) ? s : new String(xor(Base64.getDecoder().decode(s.substring(XOR.length()))), StandardCharsets.UTF_8);
	}

	private static byte[] xor(byte[] b) {
		for (int i = 0; i < b.length; i++)
			b[i] ^= '_';
		return b;
	}
}
