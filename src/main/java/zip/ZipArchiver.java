/*
 * Collects paths through addFile and, on create(), writes them in insertion order into one
 * archive, copying each file through a single 8 KB buffer. Because entries keep only the bare
 * name, two paths with the same name make putNextEntry throw a ZipException, and create then
 * returns false.
 */
package zip;

import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Writes a zip archive of the added files, each stored under its bare file name. Failures are
 * logged, not thrown; a file that does not exist (or an empty path) is left out.
 */
public class ZipArchiver {
	private static final String TAG = ZipArchiver.class.getSimpleName();
	private static final int BUFFER_SIZE = 8192;

	private final String zipFilePath;
	private final List<String> filePaths = new ArrayList<>();

	public ZipArchiver(String zipFilePath) {
		this.zipFilePath = zipFilePath;
	}

	public void addFile(String filePath) {
		filePaths.add(filePath);
	}

	/**
	 * @return true when the archive was written
	 */
	public boolean create() {
		byte[] buffer = new byte[BUFFER_SIZE];
		// Try-with-resources closes the stream, which writes the archive's directory. If that
		// close throws, the exception reaches the catch, which returns false even after return
		// true.
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zipFilePath))) {
			for (String filePath : filePaths) {
				File file = new File(filePath);
				// isFile is false for a missing path, a directory or the empty path, so each of
				// these is skipped with a warning rather than ending the run.
				if (!file.isFile()) {
					Log.w(TAG, "Not archived, no such file: " + filePath);
					continue;
				}
				out.putNextEntry(new ZipEntry(file.getName()));
				try (InputStream in = new FileInputStream(file)) {
					int count;
					// read returns -1 at end of file, which ends the copy loop.
					while ((count = in.read(buffer)) > 0)
						out.write(buffer, 0, count);
				}
				out.closeEntry();
			}
			return true;
		} catch (IOException e) {
			Log.e(TAG, "Could not write " + zipFilePath, e);
			return false;
		}
	}
}
