/*
 * Decodes an image scaled down near a requested size in two passes. The first pass reads only the
 * bounds, computeSampleSize turns them into a power-of-two factor, and the second pass decodes
 * with that factor. A single instance is created when the class loads and is exposed through the
 * static field.
 */
package com.fenladex.money.ui;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.FileDescriptor;
import java.io.IOException;
import java.io.InputStream;

public final class BitmapDecoder {

    /**
     * Filled by the private constructor, which the static initializer runs once when the class
     * loads.
     */
    public static BitmapDecoder instance = null;

    static {
        new BitmapDecoder();
    }

    private BitmapDecoder() {
        instance = this;
    }

    private final int computeSampleSize(final BitmapFactory.Options options, final int reqWidth, final int reqHeight) {
        int height = options.outHeight;
        int width = options.outWidth;

        int inSampleSize = 1;

        // For a 4000x3000 image and a 500x500 request, the halves are 2000 and 1500. The factor
        // grows 1, 2, 4 and stops when 1500/4 is no longer above 500, giving 4 and a 1000x750
        // result.
        if (height > reqHeight || width > reqWidth) {

            final int halfHeight = height / 2;
            final int halfWidth = width / 2;

            // Calculate the largest inSampleSize value that is a power of 2 and keeps both
            // height and width larger than the requested height and width.
            while ((halfHeight / inSampleSize) > reqHeight && (halfWidth / inSampleSize) > reqWidth) {
                inSampleSize *= 2;
            }
        }
        return inSampleSize;
    }

    public final Bitmap decodeFile(final FileDescriptor fileDescriptor, final int reqWidth, final int reqHeight) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFileDescriptor(fileDescriptor, null, options);
        int sampleSize = computeSampleSize(options, reqWidth, reqHeight);
        options.inSampleSize = sampleSize;
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeFileDescriptor(fileDescriptor, null, options);
    }

    public final Bitmap decodeStream(final InputStream inputStream, final int reqWidth, final int reqHeight)
            throws IOException
    {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeStream(inputStream, null, options);
        int sampleSize = computeSampleSize(options, reqWidth, reqHeight);
        options.inSampleSize = sampleSize;
        options.inJustDecodeBounds = false;
        // The bounds pass consumed the stream, so it must be rewound before the real decode. A
        // stream that cannot reset makes this throw IOException.
        inputStream.reset();
        return BitmapFactory.decodeStream(inputStream, null, options);
    }
}
