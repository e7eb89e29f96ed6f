package com.drarolia.app;

import android.graphics.ImageDecoder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowImageDecoder;

import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * Stand-in for the ImageDecoder piece Robolectric's legacy graphics lack on SDK 35: decoding from a
 * file descriptor (ImageView.setImageURI with a file: URI) reads the file as a stream instead.
 */
@Implements(ImageDecoder.class)
public class PageImageDecoder extends ShadowImageDecoder {
    @Implementation(minSdk = 34)
    protected static ImageDecoder nCreate(FileDescriptor fd, long length, boolean preferAnimation,
            ImageDecoder.Source src) throws IOException {
        return nCreate(new FileInputStream(fd), new byte[16 * 1024], preferAnimation, src);
    }
}
