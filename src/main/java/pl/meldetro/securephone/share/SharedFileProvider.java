/*
 * Content provider that serves shared files read-only. onCreate registers one URI pattern.
 * openFile accepts only URIs matching it, asks ShareUtils whether the URI is allowed and which
 * file it names, and opens that file read-only. The query, insert, update, delete and type methods
 * do nothing and return null or 0.
 */
package pl.meldetro.securephone.share;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;

import pl.meldetro.securephone.android.AppLog;

public class SharedFileProvider extends ContentProvider {

	private UriMatcher uriMatcher;

	@Override
	public boolean onCreate() {
		uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
		uriMatcher.addURI("pl.meldetro.securephone.sharefileprovider", "#/*", 1);
		return true;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return null;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
			String sortOrder) {
		return null;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return 0;
	}

	@Override
	public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
		if (AppLog.verboseEnabled) {
			AppLog.verbose(AppLog.tag(this), "Called with uri: " + uri);
		}
		if (uriMatcher.match(uri) == 1) {

			// Permission is checked before the file is looked up, so a denied URI never reaches
			// getSharedFile.
			boolean allowedAccess = ShareUtils.isValidSharedUri(getContext(), uri);
			if (!allowedAccess) {
				throw new FileNotFoundException("Access denied: " + uri.toString());
			}

			File tempFile = ShareUtils.getSharedFile(getContext(), uri);
			if (tempFile == null) {
				throw new FileNotFoundException("File not found: " + uri.toString());
			}
			// The mode argument is not consulted; the descriptor is always read-only.
			ParcelFileDescriptor parcel = ParcelFileDescriptor.open(tempFile,
					ParcelFileDescriptor.MODE_READ_ONLY);
			return parcel;
		}
		else {
			if (AppLog.verboseEnabled) {
				AppLog.verbose(AppLog.tag(this), "Unsupported uri: '" + uri + "'.");
			}
			throw new FileNotFoundException("Unsupported uri: " + uri.toString());
		}
	}
}
