/*
 * Allocates direct buffers in native byte order, with the limit set to the full capacity.
 */
package app.buffers;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

public final class BufferFactory {

    public static final ByteBuffer allocateByteBuffer(int size) {
        ByteBuffer byteBuffer = ByteBuffer.allocateDirect(size)
                .order(ByteOrder.nativeOrder());
        byteBuffer.limit(byteBuffer.capacity());
        return byteBuffer;
    }

    // A float takes four bytes.
    public static final FloatBuffer allocateFloatBuffer(int size) {
        // Example: size 10 allocates 40 bytes and gives a 10-float view; a size above 536870911
        // overflows the byte count.
        return allocateByteBuffer(size * Float.BYTES).asFloatBuffer();
    }

}
