/*
 * Checks that BufferFactory returns direct buffers in the platform's native byte order with the
 * size asked for, and that BufferReleaser.release accepts a plain buffer and null and leaves the
 * buffer's contents readable.
 */
package app.buffers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import org.junit.Test;

public class BufferFactoryTest {

    @Test
    public void allocatesDirectNativeOrderBuffersAndReleasesThem() {
        ByteBuffer bytes = BufferFactory.allocateByteBuffer(16);
        assertTrue(bytes.isDirect());
        assertEquals(ByteOrder.nativeOrder(), bytes.order());
        // For a new ByteBuffer the limit equals the number of bytes asked for.
        assertEquals(16, bytes.limit());

        FloatBuffer floats = BufferFactory.allocateFloatBuffer(3);
        assertTrue(floats.isDirect());
        assertEquals(ByteOrder.nativeOrder(), floats.order());
        // A FloatBuffer's capacity counts floats, not bytes.
        assertEquals(3, floats.capacity());
        floats.put(new float[]{1f, 2f, 3f});

        // Plain NIO buffers hold nothing of their own to free: release passes them, and null, silently.
        BufferReleaser.release(floats);
        BufferReleaser.release(null);
        assertEquals(2f, floats.get(1), 0f);
    }
}
