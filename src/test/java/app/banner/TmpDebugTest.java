package app.banner;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import java.io.*;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TmpDebugTest {
    @Test
    public void t() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        File f = new File(context.getFilesDir(), "p.jpg");
        Bitmap photo = Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888);
        try (OutputStream out = new FileOutputStream(f)) { photo.compress(Bitmap.CompressFormat.JPEG, 95, out); }
        try { ExifInterface e = new ExifInterface(f.getPath()); e.setAttribute("Orientation","6"); e.saveAttributes(); System.out.println("saved " + new ExifInterface(f.getPath()).getAttributeInt("Orientation",1)); } catch (Throwable t) { t.printStackTrace(System.out); }
        Uri uri = Uri.fromFile(f);
        try {
            ParcelFileDescriptor pfd = context.getContentResolver().openFileDescriptor(uri, "r");
            System.out.println("pfd " + pfd);
            ExifInterface e = new ExifInterface(pfd.getFileDescriptor());
            System.out.println("exif " + e.getAttributeInt("Orientation", 1));
            pfd.close();
            pfd = context.getContentResolver().openFileDescriptor(uri, "r");
            System.out.println("bmp " + BitmapFactory.decodeFileDescriptor(pfd.getFileDescriptor(), null, new BitmapFactory.Options()));
        } catch (Throwable t) { t.printStackTrace(System.out); }
    }
}
