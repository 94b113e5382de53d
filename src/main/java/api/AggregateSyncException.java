package api;

/**
 * Several failures of one sync step, held as suppressed exceptions.
 */
public class AggregateSyncException extends Exception {
}
