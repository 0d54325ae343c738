/*
 * Content provider that only serves files from the app's data directory, read-only. openFile maps
 * the URI path below that directory and rejects paths whose canonical form leaves it. It then
 * checks that the file exists and opens it read-only, whatever mode is asked for. Every other
 * provider operation throws UnsupportedOperationException.
 */
package pl.meldetro.securephone.share;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

import pl.meldetro.securephone.android.AppLog;

public class MigrationFileProvider extends ContentProvider {

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		throw new UnsupportedOperationException();
	}

	@Override
	public String getType(Uri uri) {
		throw new UnsupportedOperationException();
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		throw new UnsupportedOperationException();
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
			String sortOrder) {
		throw new UnsupportedOperationException();
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		throw new UnsupportedOperationException();
	}

	/**
	 * Looks up the data directory through the package manager; if the app's own package is not
	 * found, the error is logged and null is returned.
	 */
	private String getDataDir() {
		String dataDir = null;
		try {
			Context context = getContext();
			PackageInfo packageInfo = context.getPackageManager().getPackageInfo(
					context.getPackageName(), 0);
			dataDir = packageInfo.applicationInfo.dataDir;
		} catch (PackageManager.NameNotFoundException e) {
			AppLog.error("MigrationFileProvider", e.getMessage(), e);
		}
		return dataDir;
	}

	@Override
	public ParcelFileDescriptor openFile(Uri uri, String mode)
			throws FileNotFoundException {
		// the URI path is resolved relative to the application's data directory
		String dataDir = getDataDir();
		// substring(1) drops the leading slash, so a URI path of /files/a.db becomes files/a.db
		// below the data directory.
		File f = new File(dataDir, uri.getPath().substring(1));
		// With no data directory, the check runs against File(""), whose canonical path is the
		// process's working directory.
		if (!isInsideDir(dataDir != null ? new File(dataDir) : new File(""), f)) {
			AppLog.warn("MigrationFileProvider", "file outside data dir: " + uri.getPath());
			throw new FileNotFoundException("file not exist: " + uri.getPath());
		}
		if (!f.exists()) {
			AppLog.warn("MigrationFileProvider", "file not exist: " + f.getAbsolutePath());
			throw new FileNotFoundException("file not exist: " + f.getAbsolutePath());
		}
		// The mode argument is never consulted; callers always get a read-only descriptor.
		return ParcelFileDescriptor.open(f, ParcelFileDescriptor.MODE_READ_ONLY);
	}

	/**
	 * Compares canonical paths, which resolve .. segments and symbolic links. A path such as
	 * files/../../x therefore resolves above the directory and fails.
	 */
	private static boolean isInsideDir(File dir, File f) {
		try {
			String dirPath = dir.getCanonicalPath();
			// The trailing separator stops a sibling such as /data/app2 from passing as inside
			// /data/app. It also means the directory itself does not count as inside.
			if (!dirPath.endsWith(File.separator)) {
				dirPath = dirPath + File.separator;
			}
			return f.getCanonicalPath().startsWith(dirPath);
		} catch (IOException e) {
			// If either canonical path cannot be computed, the file is treated as outside.
			return false;
		}
	}
}
