package app.buffers;

/**
 * A buffer that holds a resource of its own, freed by BufferReleaser.release.
 */
public interface Releasable {
    void release();
}
