package com.drarolia.app;

import android.graphics.ImageDecoder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowImageDecoder;

import java.io.FileDescriptor;
import java.io.FileInputStream;

/**
 * Stand-in for the piece of ImageDecoder that Robolectric's legacy graphics lack on SDK 31+: a
 * decoder made from a file (ImageDecoder.createSource(File)). It reads the file as a stream, the
 * path Robolectric already decodes, as a device decodes the file itself.
 */
@Implements(value = ImageDecoder.class, isInAndroidSdk = false, minSdk = 31)
public class HostImageDecoder extends ShadowImageDecoder {
    @Implementation(minSdk = 31)
    protected static ImageDecoder nCreate(FileDescriptor fd, long length, boolean preferAnimation,
            ImageDecoder.Source src) {
        return nCreate(new FileInputStream(fd), new byte[8192], preferAnimation, src);
    }
}
