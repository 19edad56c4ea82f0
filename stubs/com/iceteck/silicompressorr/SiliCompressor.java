/*
 * Stands in for com.iceteck.silicompressorr.SiliCompressor (SiliCompressor library, not served here; its
 * compression runs on native media codecs that cannot run here). compressVideo writes the output file in
 * the destination folder as the library does, but as a plain copy of the input: nothing is re-encoded.
 */
package com.iceteck.silicompressorr;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URISyntaxException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class SiliCompressor {
	/** A copy needs no context; the parameter keeps the library's call. */
	public static SiliCompressor with(Context context) {
		return new SiliCompressor();
	}

	/**
	 * Returns the path of the new file in destinationDir, or null when the video cannot be read or
	 * the file cannot be written. URISyntaxException is declared as in the library, which throws it for
	 * a bad content address.
	 */
	public String compressVideo(String videoFilePath, String destinationDir) throws URISyntaxException {
		if (videoFilePath == null) {
			return null;
		}
		String name = "VIDEO_" + new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date()) + ".mp4";
		File out = new File(destinationDir, name);
		try {
			InputStream in = new FileInputStream(videoFilePath);
			try {
				OutputStream os = new FileOutputStream(out);
				try {
					byte[] buf = new byte[64 * 1024];
					int n;
					while ((n = in.read(buf)) > 0) {
						os.write(buf, 0, n);
					}
				} finally {
					os.close();
				}
			} finally {
				in.close();
			}
		} catch (IOException e) {
			out.delete();
			return null;
		}
		return out.getAbsolutePath();
	}
}
