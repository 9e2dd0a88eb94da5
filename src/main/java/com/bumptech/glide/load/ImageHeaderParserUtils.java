/*
 * Asks a list of ImageHeaderParser instances, in list order, for an image's orientation or image
 * type, reading from an InputStream, a ByteBuffer or a ParcelFileDescriptorRewinder. Each public
 * entry point wraps its source in a small OrientationReader or TypeReader callback. The shared
 * loops getOrientationInternal and getTypeInternal hand each parser to that callback until one
 * returns something other than -1 or UNKNOWN. Because several parsers may read the same source,
 * stream callbacks return to the start by mark and reset, and file-descriptor callbacks by
 * rewinding, while ByteBuffers are passed straight through.
 */
package com.bumptech.glide.load;

import com.bumptech.glide.load.data.ParcelFileDescriptorRewinder;
import com.bumptech.glide.load.engine.bitmap_recycle.ArrayPool;
import com.bumptech.glide.load.resource.bitmap.RecyclableBufferedInputStream;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.List;

public final class ImageHeaderParserUtils {
    /**
     * One-method callback that runs a single parser against a source captured by the caller, so
     * the shared loops can walk the parser list without knowing which kind of source is being
     * read; TypeReader below plays the same role for types.
     */
    private interface OrientationReader {
        int getOrientation(ImageHeaderParser imageHeaderParser) throws IOException;
    }

    private interface TypeReader {
        ImageHeaderParser.ImageType getType(ImageHeaderParser imageHeaderParser) throws IOException;
    }

    public static int getOrientation(List<ImageHeaderParser> list, InputStream inputStream, final ArrayPool byteArrayPool) throws IOException {
        if (inputStream == null) {
            return -1;
        }

        // Parsers are only given a stream that supports mark and reset, so a stream without it is
        // wrapped in a RecyclableBufferedInputStream backed by byteArrayPool, and the wrapper, not
        // the caller's stream, is what every parser reads.
        if (!inputStream.markSupported()) {
            inputStream = new RecyclableBufferedInputStream(inputStream, byteArrayPool);
        }

        // Each parser reads from the marked start and resets afterwards.
        inputStream.mark(5242880);

        // The mark limit of 5,242,880 bytes (5 MiB) bounds how far one parser may read before the
        // reset; under the InputStream mark contract, reset may fail if a parser reads past it.
        // The final copy lets the anonymous reader capture the possibly wrapped stream.
        final InputStream markedStream = inputStream;
        return getOrientationInternal(list, new OrientationReader() {
            @Override
            public int getOrientation(ImageHeaderParser imageHeaderParser) throws IOException {
                try {
                    return imageHeaderParser.getOrientation(markedStream, byteArrayPool);
                } finally {
                    // Runs even when the parser throws, so the next parser starts from the marked
                    // position again.
                    markedStream.reset();
                }
            }
        });
    }

    // Returns the first orientation a parser recognizes, or -1.
    private static int getOrientationInternal(List<ImageHeaderParser> list, OrientationReader orientationParserToRun) throws IOException {
        int size = list.size();
        for (int i = 0; i < size; i++) {
            int orientation = orientationParserToRun.getOrientation(list.get(i));
            // -1 means the parser could not tell; e.g. if the first parser returns -1 and the
            // second returns 6, the result is 6 and later parsers are never called. An IOException
            // from any parser ends the loop and propagates to the caller.
            if (orientation != -1) {
                return orientation;
            }
        }
        return -1;
    }

    public static ImageHeaderParser.ImageType getType(List<ImageHeaderParser> list, InputStream inputStream, final ArrayPool byteArrayPool) throws IOException {
        if (inputStream == null) {
            return ImageHeaderParser.ImageType.UNKNOWN;
        }

        if (!inputStream.markSupported()) {
            inputStream = new RecyclableBufferedInputStream(inputStream, byteArrayPool);
        }

        // Each parser reads from the marked start and resets afterwards.
        inputStream.mark(5242880);

        final InputStream markedStream = inputStream;
        return getTypeInternal(list, new TypeReader() {
            @Override
            public ImageHeaderParser.ImageType getType(ImageHeaderParser imageHeaderParser) throws IOException {
                try {
                    return imageHeaderParser.getType(markedStream);
                } finally {
                    markedStream.reset();
                }
            }
        });
    }

    /**
     * The buffer is handed unchanged to each parser in turn; no position is saved or restored here
     * between parsers.
     */
    public static ImageHeaderParser.ImageType getType(List<ImageHeaderParser> list, final ByteBuffer byteBuffer) throws IOException {
        if (byteBuffer == null) {
            return ImageHeaderParser.ImageType.UNKNOWN;
        }

        return getTypeInternal(list, new TypeReader() {
            @Override
            public ImageHeaderParser.ImageType getType(ImageHeaderParser imageHeaderParser) throws IOException {
                return imageHeaderParser.getType(byteBuffer);
            }
        });
    }

    // Returns the first image type a parser recognizes, or UNKNOWN.
    private static ImageHeaderParser.ImageType getTypeInternal(List<ImageHeaderParser> list, TypeReader typeParserToRun) throws IOException {
        int size = list.size();
        for (int i = 0; i < size; i++) {
            ImageHeaderParser.ImageType type = typeParserToRun.getType(list.get(i));
            if (type != ImageHeaderParser.ImageType.UNKNOWN) {
                return type;
            }
        }
        return ImageHeaderParser.ImageType.UNKNOWN;
    }

    /**
     * For every parser the rewinder is rewound and a fresh buffered FileInputStream is opened on
     * its descriptor, so each parser reads from the start; unlike the stream variant there is no
     * null check and no mark limit.
     */
    public static int getOrientation(List<ImageHeaderParser> list, final ParcelFileDescriptorRewinder rewinder, final ArrayPool byteArrayPool) throws IOException {
        return getOrientationInternal(list, new OrientationReader() {
            @Override
            public int getOrientation(ImageHeaderParser imageHeaderParser) throws IOException {
                InputStream stream = null;
                try {
                    stream = new RecyclableBufferedInputStream(new FileInputStream(rewinder.rewindAndGet().getFileDescriptor()), byteArrayPool);
                    return imageHeaderParser.getOrientation(stream, byteArrayPool);
                } finally {
                    if (stream != null) {
                        try {
                            // A failure while closing is swallowed so it cannot replace the
                            // parser's result or the exception it threw.
                            stream.close();
                        } catch (IOException ignored) {
                        }
                    }
                    // Rewinds again after closing so the descriptor is left at its start for the
                    // next parser or for the caller.
                    rewinder.rewindAndGet();
                }
            }
        });
    }

    /**
     * Returns -1 for a null buffer; otherwise every parser receives the same buffer and
     * byteArrayPool.
     */
    public static int getOrientation(List<ImageHeaderParser> list, final ByteBuffer byteBuffer, final ArrayPool byteArrayPool) throws IOException {
        if (byteBuffer == null) {
            return -1;
        }

        return getOrientationInternal(list, new OrientationReader() {
            @Override
            public int getOrientation(ImageHeaderParser imageHeaderParser) throws IOException {
                return imageHeaderParser.getOrientation(byteBuffer, byteArrayPool);
            }
        });
    }

    /**
     * Type counterpart of the rewinder-based orientation method, with the same open, parse, close
     * and rewind sequence for each parser.
     */
    public static ImageHeaderParser.ImageType getType(List<ImageHeaderParser> list, final ParcelFileDescriptorRewinder rewinder, final ArrayPool byteArrayPool) throws IOException {
        return getTypeInternal(list, new TypeReader() {
            @Override
            public ImageHeaderParser.ImageType getType(ImageHeaderParser imageHeaderParser) throws IOException {
                InputStream stream = null;
                try {
                    stream = new RecyclableBufferedInputStream(new FileInputStream(rewinder.rewindAndGet().getFileDescriptor()), byteArrayPool);
                    return imageHeaderParser.getType(stream);
                } finally {
                    if (stream != null) {
                        try {
                            stream.close();
                        } catch (IOException ignored) {
                        }
                    }
                    rewinder.rewindAndGet();
                }
            }
        });
    }
}
