/*
 * Serves files bundled in the app's assets through a read-only content provider. The URI path,
 * minus its leading slash, names the asset, which is opened with the AssetManager captured in
 * onCreate, so onCreate must run before any other call. openAssetFile and openTypedAssetFile hand
 * back the asset's descriptor, and query reports its name, size and type. Every URI is described
 * as image/jpeg, and insert, update and delete change nothing.
 */
package net.mivorio.dev657924.app648290;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;

import java.io.FileNotFoundException;
import java.io.IOException;

public class FileAssetProvider extends ContentProvider {

    private AssetManager assets;

    public FileAssetProvider() {
    }

    @Override
    public boolean onCreate() {
        assets = getContext().getAssets();
        return (true);
    }

    @Override
    public AssetFileDescriptor openAssetFile(Uri uri, String mode)
                                        throws FileNotFoundException {
        // A path of "/a.jpg" yields "a.jpg"; a null path or a bare "/" yields null, which is
        // reported as FileNotFoundException.
        String assetPath = (uri.getPath() == null || uri.getPath().length() < 2) ? null : uri.getPath().substring(1);

        if (assetPath == null) throw new FileNotFoundException(getOpenErrorMessage(uri));

        try {
            // Any IOException from openFd is rethrown as FileNotFoundException, the only checked
            // exception this method declares.
            return (assets.openFd(assetPath));
        }
        catch (IOException e) {
            throw new FileNotFoundException(getOpenErrorMessage(uri));
        }
    }

    /**
     * Returns a single row describing the asset; the size column is left out when the length is unknown.
     */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        String assetPath = (uri.getPath() == null || uri.getPath().length() < 2) ? null : uri.getPath().substring(1);
        // Stays 0 when the path is invalid, the asset cannot be opened or the asset is empty, and
        // 0 selects the column set without _size.
        long fileLength = 0;

        if (assetPath != null) {
            try {
                AssetFileDescriptor fd = assets.openFd(assetPath);

                if (fd != null) {
                    fileLength = fd.getLength();
                    // The descriptor is closed at once because only its length is needed here.
                    fd.close();
                }
            } catch (IOException ignored) {
            }
        }

        String[] columns = ((fileLength == 0) ?
                                new String[]{"_display_name", "mime_type", "_data"} :
                            new String[]{"_display_name", "_size", "mime_type", "_data"});
        MatrixCursor cursor = new MatrixCursor(columns);

        if (fileLength == 0) {
            // Both _display_name and _data hold the last path segment: "/img/a.jpg" gives "a.jpg".
            cursor.addRow(new Object[]{uri.getLastPathSegment(), "image/jpeg", uri.getLastPathSegment()});
        }
        else {
            cursor.addRow(new Object[]{uri.getLastPathSegment(), fileLength, "image/jpeg", uri.getLastPathSegment()});
        }
        return (cursor);
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) {
        return (null);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return (null);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return (0);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return (0);
    }

    @Override
    public String getType(Uri uri) {
        // The asset is not inspected; the type is fixed.
        return ("image/jpeg");
    }

    @Override
    public AssetFileDescriptor openTypedAssetFile(Uri uri, String mimeType, Bundle opts) throws FileNotFoundException {
        // mimeType and opts are not consulted; this opens assets by the same path rule as
        // openAssetFile.
        String assetPath = (uri.getPath() == null || uri.getPath().length() < 2) ? null : uri.getPath().substring(1);

        if (assetPath == null) throw new FileNotFoundException(getOpenErrorMessage(uri));

        try {
            return (assets.openFd(assetPath));
        }
        catch (IOException e) {
            throw new FileNotFoundException(getOpenErrorMessage(uri));
        }
    }


    private static String getOpenErrorMessage(Uri uri) {
        // The error text comes from the application singleton rather than getContext(), with the
        // URI as the format argument.
        MivorioApplication application = MivorioApplication.getInstance();
        return (application.getString(R.string.unable_to_open_file, uri));
    }

}
