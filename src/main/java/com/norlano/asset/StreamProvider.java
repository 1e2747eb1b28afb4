/*
 * Opens an input stream for a path given as a string.
 */
package com.norlano.asset;

import java.io.IOException;
import java.io.InputStream;

public interface StreamProvider {

	public InputStream open(String filePath) throws IOException;

}
