package com.bumptech.glide.load;

import android.os.ParcelFileDescriptor;

import com.bumptech.glide.load.data.ParcelFileDescriptorRewinder;
import com.bumptech.glide.load.engine.bitmap_recycle.ArrayPool;
import com.bumptech.glide.load.engine.bitmap_recycle.LruArrayPool;
import com.bumptech.glide.load.resource.bitmap.DefaultImageHeaderParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;

/**
 * The README's example: a small PNG and a JPEG whose EXIF says "rotate 90" (orientation 6), and
 * what ImageHeaderParserUtils answers for each over Glide's DefaultImageHeaderParser.
 */
@RunWith(RobolectricTestRunner.class)
public class ImageHeaderExample {
    /** PNG signature and IHDR of a 1x1 RGBA image. */
    static byte[] png() {
        return new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n',
                0, 0, 0, 13, 'I', 'H', 'D', 'R', 0, 0, 0, 1, 0, 0, 0, 1, 8, 6, 0, 0, 0, 0x1f, 0x15, (byte) 0xc4, (byte) 0x89};
    }

    /** SOI, an APP1 Exif segment with one IFD entry (orientation = 6), EOI. */
    static byte[] jpeg() {
        return new byte[]{(byte) 0xff, (byte) 0xd8, (byte) 0xff, (byte) 0xe1, 0, 34,
                'E', 'x', 'i', 'f', 0, 0, 'M', 'M', 0, 42, 0, 0, 0, 8,
                0, 1, 0x01, 0x12, 0, 3, 0, 0, 0, 1, 0, 6, 0, 0, 0, 0, 0, 0,
                (byte) 0xff, (byte) 0xd9};
    }

    static ParcelFileDescriptorRewinder rewinder(byte[] image) throws IOException {
        File file = File.createTempFile("image", ".bin");
        file.deleteOnExit();
        Files.write(file.toPath(), image);
        return new ParcelFileDescriptorRewinder(ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY));
    }

    @Test
    public void example() throws IOException {
        List<ImageHeaderParser> parsers = Collections.singletonList(new DefaultImageHeaderParser());
        ArrayPool pool = new LruArrayPool();
        for (String name : new String[]{"PNG", "JPEG"}) {
            byte[] image = name.equals("PNG") ? png() : jpeg();
            System.out.println(name + " over a stream:          type " + ImageHeaderParserUtils.getType(parsers, new ByteArrayInputStream(image), pool)
                    + ", orientation " + ImageHeaderParserUtils.getOrientation(parsers, new ByteArrayInputStream(image), pool));
            System.out.println(name + " over a ByteBuffer:      type " + ImageHeaderParserUtils.getType(parsers, ByteBuffer.wrap(image))
                    + ", orientation " + ImageHeaderParserUtils.getOrientation(parsers, ByteBuffer.wrap(image), pool));
            // One descriptor a call: on the JVM, closing the stream over it closes it
            ParcelFileDescriptorRewinder forType = rewinder(image);
            ParcelFileDescriptorRewinder forOrientation = rewinder(image);
            System.out.println(name + " over a file descriptor: type " + ImageHeaderParserUtils.getType(parsers, forType, pool)
                    + ", orientation " + ImageHeaderParserUtils.getOrientation(parsers, forOrientation, pool));
            forType.cleanup();
            forOrientation.cleanup();
        }
    }
}
