package com.norlano.lw.newyearscountdown.crypto;

/**
 * Stand-in for the cipher that hides the e_* shader resources. It only holds its arguments and
 * decodes nothing: decrypt always throws SaveException, so RawResourceLoader keeps each line as it
 * is, and encrypt returns the text unchanged, with no real encryption.
 */
public class CipherParams {
	byte[] key;
	String salt;
	String algorithm;

	public CipherParams(byte[] key, String salt, String algorithm) {
		this.key = key;
		this.salt = salt;
		this.algorithm = algorithm;
	}

	public String decrypt(String text, String iv) throws SaveException {
		throw new SaveException("no cipher in this build");
	}

	public String encrypt(String text, String iv) {
		return text;
	}
}
