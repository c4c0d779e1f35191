/*
 * Content provider that hands out a writable file descriptor for one fixed scratch file through a
 * single registered URI. openFile matches the URI and delegates to createTempFileDescriptor, which
 * opens or creates the file in the app's external cache folder. The insert, query, update and
 * delete methods do nothing and return 0 or null, so openFile is the only working entry point.
 */
package net.torrevex.partner.assam.attachments;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import java.io.File;

public class TempFileProvider extends ContentProvider
{
    public TempFileProvider()
    {
    }

    public static final Uri CONTENT_URI = Uri.parse("content://com.concentriclivers.mms.com.android.mms.TempFileProvider/scrapSpace");
    private static final int SCRAP_SPACE = 1;
    private static String TAG = "TempFileProvider";
    /**
     * -1 is the code match returns for any URI that was not registered.
     */
    private static final UriMatcher uriMatcher = new UriMatcher(-1);

    static
    {
        // The code 1 registered here equals SCRAP_SPACE, the case openFile switches on.
        uriMatcher.addURI("com.concentriclivers.mms.com.android.mms.TempFileProvider", "scrapSpace", 1);
    }

    /**
     * Every call opens the same hidden file for reading and writing and creates it if needed, so
     * each caller reuses the previous contents. It returns null if the folder cannot be created or
     * the open throws, for example when getExternalCacheDir returns null because external storage
     * is unavailable.
     */
    private ParcelFileDescriptor createTempFileDescriptor()
    {
        ParcelFileDescriptor parcelFileDescriptor = null;
        String filePath = null;
        try
        {
            filePath = this.getContext().getExternalCacheDir().getAbsolutePath() + "/.temp.jpg";
            File fd = new File(filePath);
            File directory = fd.getParentFile();
            // mkdirs is tried only when the folder is missing, and the open is skipped if that
            // fails.
            if (!directory.exists() && !directory.mkdirs()) {
                Log.e(TAG, "[TempFileProvider] tempStoreFd: " + directory.getPath() + "does not exist!");
            }
            else
            {
                parcelFileDescriptor = ParcelFileDescriptor.open(fd, ParcelFileDescriptor.MODE_READ_WRITE | ParcelFileDescriptor.MODE_CREATE);
            }
        }
        catch (Exception e)
        {
            Log.e(TAG, "getTempStoreFd: error creating pfd for " + filePath, e);
        }
        return parcelFileDescriptor;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs)
    {
        return 0;
    }

    @Override
    public String getType(Uri uri)
    {
        // Any client receives the generic wildcard type, whatever the file holds.
        return "*/*";
    }

    @Override
    public Uri insert(Uri uri, ContentValues values)
    {
        return null;
    }

    @Override
    public boolean onCreate()
    {
        return true;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode)
    {
        ParcelFileDescriptor pfs = null;
        int match = uriMatcher.match(uri);
        if (Log.isLoggable(TAG, Log.VERBOSE))
        {
            Log.d(TAG, "openFile: uri=" + uri + ", mode=" + mode);
        }

        // Only the scrapSpace URI yields a descriptor; the mode argument is not used, and any
        // other URI gets null.
        switch (match)
        {
            case SCRAP_SPACE:
                pfs = createTempFileDescriptor();
                break;
            default:
        }
        return pfs;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder)
    {
        return null;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs)
    {
        return 0;
    }
}
