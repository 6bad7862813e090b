/*
 * Static helpers for media code: hex formatting of bytes, widening int arrays to long, and thin
 * wrappers over MediaMetadataRetriever and android.system.Os descriptor calls.
 */
package app.media;

import android.media.MediaDataSource;
import android.media.MediaMetadataRetriever;
import android.system.Os;

import java.io.FileDescriptor;
import java.io.Serializable;

public final class MediaHelpers {

  public static String toHex(byte[] bytes) {
    java.lang.StringBuilder buf = new java.lang.StringBuilder(2 * bytes.length);
    for (int i = 0; i < bytes.length; ++i) {
      // Two lowercase digits per byte; a negative byte prints as unsigned, so (byte) -1 gives
      // "ff".
      buf.append(String.format("%02x", bytes[i]));
    }
    return buf.toString();
  }

  /** Converts {@code int} or {@code long} array to {@code long}. */
  public static long[] toLongArray(Serializable o) {
    if (o instanceof int[]) {
      int[] in = (int[]) o;
      long[] out = new long[in.length];
      for (int i = 0; i < in.length; ++i) {
        out[i] = in[i];
      }
      return out;
    } else if (o instanceof long[]) {
      // A long array is returned as the same instance; any other type gives null.
      return (long[]) o;
    } else {
      return null;
    }
  }

  public static final class MediaDataSourceOps {
    public static void setDataSource(MediaMetadataRetriever retriever, MediaDataSource dataSource) {
      retriever.setDataSource(dataSource);
    }
  }

  public static final class FileDescriptorOps {
    public static FileDescriptor dup(FileDescriptor fd) {
      // Os calls throw a checked ErrnoException, which sneakyThrow passes on unchanged and
      // unwrapped.
      try {
        return Os.dup(fd);
      } catch (Throwable e) {
        throw sneakyThrow(e);
      }
    }
    public static void close(FileDescriptor fd) {
      try {
        Os.close(fd);
      } catch (Throwable e) {
        throw sneakyThrow(e);
      }
    }
    public static long seek(final FileDescriptor fd, long offset, int whence) {
      try {
        return Os.lseek(fd, offset, whence);
      } catch (Throwable e) {
        throw sneakyThrow(e);
      }
    }

    /** Rethrows the given exception unchanged without declaring it. */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
      // Erasure makes this cast unchecked, so the original throwable propagates; the
      // RuntimeException return type lets callers write "throw".
      throw (T) thrown;
    }
  }
}
