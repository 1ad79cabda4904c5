/*
 * Stand-in for a part of the host: Robolectric's own MediaStore shadow answers every image with a
 * blank 100x100 bitmap. This shadow of MediaStore.Images.Media decodes the image behind the uri,
 * as the platform does, so that an image picked from the gallery reaches the image editor.
 */
package hoststub;

import android.content.ContentResolver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.IOException;
import java.io.InputStream;

@Implements(MediaStore.Images.Media.class)
public class ShadowImagesMedia {

    @Implementation
    protected static Bitmap getBitmap(ContentResolver resolver, Uri uri) throws IOException {
        // Undecodable data gives null; newer platforms throw IOException.
        try (InputStream input = resolver.openInputStream(uri)) {
            return BitmapFactory.decodeStream(input);
        }
    }
}
