package com.bumptech.glide.load;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.bumptech.glide.load.ImageHeaderParser.ImageType;
import com.bumptech.glide.load.engine.bitmap_recycle.ArrayPool;
import com.bumptech.glide.load.engine.bitmap_recycle.LruArrayPool;
import com.bumptech.glide.load.resource.bitmap.DefaultImageHeaderParser;
import com.bumptech.glide.load.resource.gif.StreamGifDecoder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ImageHeaderParserUtilsTest {
    private final ArrayPool pool = new LruArrayPool();
    private final List<ImageHeaderParser> glide = Collections.singletonList(new DefaultImageHeaderParser());

    /** Reads a few bytes, records the first, then knows nothing (or throws). */
    private static class Probe implements ImageHeaderParser {
        final List<Integer> firstBytes = new ArrayList<>();
        final boolean fails;

        Probe(boolean fails) {
            this.fails = fails;
        }

        private void read(InputStream stream) throws IOException {
            firstBytes.add(stream.read());
            stream.skip(3);
            if (fails) {
                throw new IOException("broken parser");
            }
        }

        @Override
        public ImageType getType(InputStream stream) throws IOException {
            read(stream);
            return ImageType.UNKNOWN;
        }

        @Override
        public ImageType getType(ByteBuffer buffer) {
            firstBytes.add(buffer.get(0) & 0xff);
            return ImageType.UNKNOWN;
        }

        @Override
        public int getOrientation(InputStream stream, ArrayPool pool) throws IOException {
            read(stream);
            return -1;
        }

        @Override
        public int getOrientation(ByteBuffer buffer, ArrayPool pool) {
            firstBytes.add(buffer.get(0) & 0xff);
            return -1;
        }
    }

    /** A stream without mark/reset, which ImageHeaderParserUtils wraps. */
    private static InputStream unmarkable(byte[] data) {
        ByteArrayInputStream in = new ByteArrayInputStream(data);
        return new InputStream() {
            @Override
            public int read() {
                return in.read();
            }
        };
    }

    @Test
    public void sixCallsOnRealImages() throws IOException {
        byte[] jpeg = ImageHeaderExample.jpeg();
        byte[] png = ImageHeaderExample.png();
        assertEquals(6, ImageHeaderParserUtils.getOrientation(glide, unmarkable(jpeg), pool));
        assertEquals(6, ImageHeaderParserUtils.getOrientation(glide, ByteBuffer.wrap(jpeg), pool));
        assertEquals(ImageType.PNG_A, ImageHeaderParserUtils.getType(glide, unmarkable(png), pool));
        assertEquals(ImageType.PNG_A, ImageHeaderParserUtils.getType(glide, ByteBuffer.wrap(png)));
        // One descriptor a call: on the JVM, closing the stream over it closes it
        assertEquals(6, ImageHeaderParserUtils.getOrientation(glide, ImageHeaderExample.rewinder(jpeg), pool));
        assertEquals(ImageType.JPEG, ImageHeaderParserUtils.getType(glide, ImageHeaderExample.rewinder(jpeg), pool));
    }

    @Test
    public void glidesOwnDecoderCallsItByName() throws IOException {
        // Glide's compiled decoders call getType; this class replaces the one in Glide's jar
        assertTrue(new StreamGifDecoder(glide, null, pool).handles(new ByteArrayInputStream("GIF89a".getBytes()), new Options()));
    }

    @Test
    public void eachParserStartsAtTheStartAndTheFirstThatKnowsWins() throws IOException {
        byte[] jpeg = ImageHeaderExample.jpeg();
        Probe before = new Probe(false);
        Probe after = new Probe(false);
        List<ImageHeaderParser> parsers = Arrays.asList(before, new DefaultImageHeaderParser(), after);

        assertEquals(6, ImageHeaderParserUtils.getOrientation(parsers, new ByteArrayInputStream(jpeg), pool));
        assertEquals(ImageType.JPEG, ImageHeaderParserUtils.getType(parsers, new ByteArrayInputStream(jpeg), pool));
        assertEquals(6, ImageHeaderParserUtils.getOrientation(parsers, ByteBuffer.wrap(jpeg), pool));
        assertEquals(Arrays.asList(0xff, 0xff, 0xff), before.firstBytes);
        assertEquals(Collections.emptyList(), after.firstBytes);
    }

    @Test
    public void streamIsBackAtItsStartAfterAParserThrew() {
        ByteArrayInputStream stream = new ByteArrayInputStream(ImageHeaderExample.jpeg());
        List<ImageHeaderParser> parsers = Arrays.asList(new Probe(true), new DefaultImageHeaderParser());
        assertThrows(IOException.class, () -> ImageHeaderParserUtils.getOrientation(parsers, stream, pool));
        assertEquals(0xff, stream.read());
        assertEquals(0xd8, stream.read());
    }

    @Test
    public void nothingToReadOrNobodyKnows() throws IOException {
        assertEquals(-1, ImageHeaderParserUtils.getOrientation(glide, (InputStream) null, pool));
        assertEquals(-1, ImageHeaderParserUtils.getOrientation(glide, (ByteBuffer) null, pool));
        assertEquals(ImageType.UNKNOWN, ImageHeaderParserUtils.getType(glide, (InputStream) null, pool));
        assertEquals(ImageType.UNKNOWN, ImageHeaderParserUtils.getType(glide, null));

        List<ImageHeaderParser> nobody = Collections.singletonList(new Probe(false));
        byte[] jpeg = ImageHeaderExample.jpeg();
        assertEquals(-1, ImageHeaderParserUtils.getOrientation(nobody, new ByteArrayInputStream(jpeg), pool));
        assertEquals(ImageType.UNKNOWN, ImageHeaderParserUtils.getType(nobody, new ByteArrayInputStream(jpeg), pool));
        assertEquals(-1, ImageHeaderParserUtils.getOrientation(nobody, ImageHeaderExample.rewinder(jpeg), pool));
    }
}
