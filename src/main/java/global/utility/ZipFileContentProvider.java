package global.utility;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Serves content://&lt;packageName&gt;.ZipFileContentProvider/&lt;entry&gt; out of the expansion files:
 * the patch zip first, then the main zip. The entry is copied once into the cache folder and
 * handed out read-only from there.
 */
public class ZipFileContentProvider extends ContentProvider {
    public static String packageName;

    public static String getAuthority() {
        return packageName + ".ZipFileContentProvider";
    }

    @Override
    public boolean onCreate() {
        if (packageName == null) {
            packageName = getContext().getPackageName();
        }
        return true;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        String name = uri.getPath().replaceFirst("^/+", "");
        if (name.contains("..")) {
            throw new FileNotFoundException(name);
        }
        String[] zips = {AppUtility.getPatchObbPath(getContext()), AppUtility.getMainObbPath(getContext())};
        for (String path : zips) {
            if (path == null || !new File(path).isFile()) {
                continue;
            }
            try (ZipFile zip = new ZipFile(path)) {
                ZipEntry entry = zip.getEntry(name);
                if (entry == null || entry.isDirectory()) {
                    continue;
                }
                File out = new File(getContext().getCacheDir(), "zip/" + name);
                // A copy newer than its zip and of the entry's size is the entry already taken out.
                if (!out.isFile() || out.length() != entry.getSize() || out.lastModified() < new File(path).lastModified()) {
                    out.getParentFile().mkdirs();
                    try (InputStream in = zip.getInputStream(entry); OutputStream os = new FileOutputStream(out)) {
                        byte[] buf = new byte[65536];
                        for (int n; (n = in.read(buf)) > 0; ) {
                            os.write(buf, 0, n);
                        }
                    }
                }
                return ParcelFileDescriptor.open(out, ParcelFileDescriptor.MODE_READ_ONLY);
            } catch (IOException e) {
                throw new FileNotFoundException(path + ": " + e);
            }
        }
        throw new FileNotFoundException("no " + name + " in the expansion files");
    }

    @Override
    public String getType(Uri uri) {
        return uri.getPath().endsWith(".mp4") ? "video/mp4" : "application/octet-stream";
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException("read-only");
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("read-only");
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("read-only");
    }
}
