package com.privotec.mobile.core.io;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class IOUtils {

	/**
	 * Copies the whole input to the output and returns the number of bytes copied.
	 */
	public static long copy(InputStream input, OutputStream output) throws IOException {
		// copyLarge returns a long, so counts above 2 GB are not cut off. Neither stream is closed
		// here.
		return org.apache.commons.io.IOUtils.copyLarge(input, output);
	}
}
