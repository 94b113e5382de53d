package app.di;

/**
 * Adds no members of its own beyond g8.a_2.
 */
public interface ScopedProvider<T> extends g8.a_2<T> {
}
