package com.norlano.lw.newyearscountdown.graphics;

import android.content.Context;
import android.os.Environment;

import com.norlano.lw.newyearscountdown.crypto.CipherParams;
import com.norlano.lw.newyearscountdown.crypto.SaveException;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;

public class RawResourceLoader {
	public static CipherParams cipherKeys;

	static CipherParams createCipherKeys() {

		return new CipherParams(new String(xorBytes(new byte[] {}))
				.substring(0, 20).getBytes(), new String(
				xorBytes(new byte[] {})), new String(xorBytes(new byte[] {})));
	}

	/**
	 * Reads a text raw resource. Obfuscated resources are decrypted line by
	 * line; plain ones are also written encrypted to the app's external cache
	 * directory.
	 * 
	 * @param context
	 * @param resourceId
	 * @param isObfuscated
	 * @return the resource text, or null on a read error
	 */
	public static String readRawResource(final Context context,
			final int resourceId, boolean isObfuscated) {
		boolean dump = !isObfuscated;
		OutputStream os = null;
		if (dump)
			try {
				File dir = new File(Environment.getExternalStorageDirectory()
						.getAbsolutePath()
						+ "/Android/data/"
						+ context.getPackageName() + "/cache/");
				// The .nomedia file is the Android marker that keeps media scanners out of this
				// folder.
				dir.mkdirs();
				File media = new File(dir, ".nomedia");
				if (!media.exists())
					media.createNewFile();
				String resourceName = context.getResources().getResourceName(
						resourceId);
				// Keeps the text after the last '/', so "pkg:raw/vertex" becomes "vertex".
				String fileName = resourceName.substring(resourceName
						.lastIndexOf("/") + 1, resourceName.length());
				String encFileName = !isObfuscated ? fileName : (fileName
						.indexOf("") != 0 ? fileName : fileName.substring(2));
				File file = new File(dir, !isObfuscated ? "" + encFileName
						: encFileName + "");
				// If any step above throws, os stays null and the resource is still read, just not
				// written.
				os = new FileOutputStream(file);
			} catch (Exception e) {
				e.printStackTrace();
			}
		byte[] ivKey = xorBytes(new byte[] {});
		String ivKeyString = new String(ivKey);
		// Built lazily here so the keys exist before the first decrypt or encrypt below.
		if (cipherKeys == null) {
			cipherKeys = createCipherKeys();
		}
		InputStream inputStream = context.getResources().openRawResource(
				resourceId);

		InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
		BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
		String nextLine;
		StringBuilder body = new StringBuilder();

		try {
			while ((nextLine = bufferedReader.readLine()) != null) {
				if (isObfuscated) {
					try {
						// A SaveException is swallowed, leaving the line as read.
						nextLine = cipherKeys.decrypt(nextLine, ivKeyString);
					} catch (SaveException e) {
					}
				}
				body.append(nextLine);
				body.append('\n');
				if (dump && os != null) {
					String encoded = cipherKeys.encrypt(nextLine, ivKeyString);
					if (!isObfuscated) {
						os.write(encoded.getBytes());
					} else
						os.write(nextLine.getBytes());
					os.write("\n".getBytes());
				}
			}
			if (dump && os != null) {
				os.flush();
				os.close();
			}
		} catch (IOException e) {
			// Any read or write error discards the partly built text.
			return null;
		}
		return body.toString();
	}

	private static byte[] xorBytes(byte[] in) {
		byte[] xorKey = new byte[] {  };
		for (int i = 0; i < in.length; i++) {
			// XORs in place, so the caller's array is changed; the key index wraps, so with a key
			// of length 3, byte 5 uses key byte 2.
			in[i] = (byte) (in[i] ^ xorKey[i % xorKey.length]);
		}
		return in;
	}

}
