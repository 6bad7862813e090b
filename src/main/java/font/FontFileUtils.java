package font;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.os.StrictMode;
import android.util.Log;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;

/**
 * Utils for font files.
 */
public final class FontFileUtils {

    /**
     * Closes 'stream', ignoring any exceptions.
     *
     * @param stream {@link Closeable} to close. Nullable.
     */
    public static void closeQuietly(Closeable stream) {
        if (stream != null) {
            try {
                stream.close();
            } catch (IOException e) {
                // ignore
            }
        }
    }

    /** Copies the content from {@code in} to target {@code file}. */
    public static boolean copyToFile(File file, InputStream in) {
        FileOutputStream out = null;
        // Loosens StrictMode for disk writes on this thread only; the finally block restores the
        // caller's policy on success and on failure alike.
        StrictMode.ThreadPolicy savedPolicy = StrictMode.allowThreadDiskWrites();
        try {
            // Passing false truncates any existing file rather than appending to it.
            out = new FileOutputStream(file, false);

            byte[] buffer = new byte[1024];
            int readLen;
            while ((readLen = in.read(buffer)) != -1) {
                out.write(buffer, 0, readLen);
            }

            return true;
        } catch (IOException e) {
            Log.e("TypefaceCompatUtil", "Error copying resource contents to temp file: "
                    + e.getMessage());
            // On failure the file keeps whatever was written before the error; it is not deleted
            // here.
            return false;
        } finally {
            closeQuietly(out);
            StrictMode.setThreadPolicy(savedPolicy);
        }
    }

    /** Creates a new temporary file in the cache directory. */
    public static File createTempFile(Context context) {
        // The pid and tid in the name keep other processes and threads off the same names;
        // createNewFile is atomic, so only one caller gets a given name.
        String prefix = ".font" + android.os.Process.myPid() + "-" + android.os.Process.myTid() + "-";
        for (int i = 0; i < 100; ++i) {
            File file = new File(context.getCacheDir(), prefix + i);
            try {
                boolean created = file.createNewFile();
                if (created) {
                    return file;
                }
            } catch (IOException e) {
                // ignore this, lets try the next.
            }
        }
        // Null once all 100 names already exist or cannot be created.
        return null;
    }

    /** Maps Uri into ByteBuffer using openFileDescriptor. */
    public static MappedByteBuffer mapFile(Context context, Uri uri) {
        ContentResolver resolver = context.getContentResolver();
        // The descriptor and stream close on exit, but a mapping stays valid after its channel is
        // closed.
        try (ParcelFileDescriptor fd = resolver.openFileDescriptor(uri, "r", null)) {
            // Failed to open file descriptor
            if (fd == null) {
                return null;
            }
            try (FileInputStream fileInputStream = new FileInputStream(fd.getFileDescriptor())) {
                FileChannel fileChannel = fileInputStream.getChannel();
                long fileSize = fileChannel.size();
                // Maps the whole file read-only, from offset 0 to its current size.
                return fileChannel.map(FileChannel.MapMode.READ_ONLY, 0, fileSize);
            }
        } catch (IOException e) {
            // Exceptions thrown while closing the resources will fall here
            return null;
        }
    }
}
