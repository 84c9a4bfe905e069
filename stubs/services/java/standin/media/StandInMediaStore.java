package standin.media;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Map;
import java.util.TreeMap;

/**
 * Stand-in for the phone's media provider (authority "media"), which Robolectric does not have:
 * the files collection (MediaStore.Files, content://media/external/file) that apps write their
 * downloads to from Android 10. insert() adds a row (display name, relative path) with an empty
 * file and gives its content://media/external/file/<id>; openFile() reads or writes that file;
 * query() lists the rows (_id, _display_name, relative_path, _size) or the one of an id URI;
 * delete() removes one. The files lie in a temporary folder. A test registers it with
 * Robolectric.setupContentProvider(StandInMediaStore.class, MediaStore.AUTHORITY).
 */
public class StandInMediaStore extends ContentProvider {
    private static final String[] COLUMNS = {MediaStore.MediaColumns._ID, MediaStore.MediaColumns.DISPLAY_NAME,
            MediaStore.MediaColumns.RELATIVE_PATH, MediaStore.MediaColumns.SIZE};

    private final Map<Long, ContentValues> rows = new TreeMap<>();
    private File folder;
    private long nextId = 1;

    @Override
    public boolean onCreate() {
        try {
            folder = Files.createTempDirectory("media").toFile();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return true;
    }

    @Override
    public synchronized Uri insert(Uri uri, ContentValues values) {
        long id = nextId++;
        ContentValues row = new ContentValues(values);
        row.put(MediaStore.MediaColumns._ID, id);
        try {
            file(id).createNewFile();
        } catch (IOException e) {
            return null;
        }
        rows.put(id, row);
        return ContentUris.withAppendedId(uri, id);
    }

    @Override
    public synchronized Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        String[] columns = projection != null ? projection : COLUMNS;
        MatrixCursor cursor = new MatrixCursor(columns);
        Long only = id(uri);
        for (Map.Entry<Long, ContentValues> e : rows.entrySet()) {
            if (only != null && !only.equals(e.getKey())) continue;
            Object[] values = new Object[columns.length];
            for (int i = 0; i < columns.length; i++) {
                values[i] = MediaStore.MediaColumns.SIZE.equals(columns[i]) ? file(e.getKey()).length() : e.getValue().get(columns[i]);
            }
            cursor.addRow(values);
        }
        return cursor;
    }

    @Override
    public synchronized ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        Long id = id(uri);
        if (id == null || !rows.containsKey(id)) throw new FileNotFoundException(uri.toString());
        return ParcelFileDescriptor.open(file(id), ParcelFileDescriptor.parseMode(mode));
    }

    @Override
    public synchronized int delete(Uri uri, String selection, String[] selectionArgs) {
        Long id = id(uri);
        if (id == null || rows.remove(id) == null) return 0;
        file(id).delete();
        return 1;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    private File file(long id) {
        return new File(folder, String.valueOf(id));
    }

    /** The row id of content://media/external/file/<id>, null for the collection. */
    private static Long id(Uri uri) {
        try {
            return ContentUris.parseId(uri);
        } catch (RuntimeException e) {
            return null;
        }
    }
}
