/*
 * Releases a buffer only when it implements Releasable; any other buffer, and null, is ignored.
 */
package app.buffers;

import java.nio.Buffer;

public final class BufferReleaser {

    public static final void release(Buffer buffer) {
        if (buffer instanceof Releasable) {
            ((Releasable)buffer).release();
        }
    }

}
