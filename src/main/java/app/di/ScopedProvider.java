package app.di;

/**
 * Adds no members of its own beyond javax.inject.Provider.
 */
public interface ScopedProvider<T> extends javax.inject.Provider<T> {
}
