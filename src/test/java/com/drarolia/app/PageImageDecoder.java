package com.drarolia.app;

import android.graphics.ImageDecoder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowImageDecoder;

import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * Stand-in for the piece of Robolectric's image decoder that SDK 31+ calls for a file or content
 * URI (ImageView.setImageURI): the file descriptor is read as a stream by Robolectric's own decoder.
 */
@Implements(value = ImageDecoder.class, isInAndroidSdk = false)
public class PageImageDecoder extends ShadowImageDecoder {
    @Implementation(minSdk = 31)
    protected static ImageDecoder nCreate(FileDescriptor fd, long length, boolean preferAnimation,
            ImageDecoder.Source src) throws IOException {
        return nCreate(new FileInputStream(fd), new byte[16384], preferAnimation, src);
    }
}
