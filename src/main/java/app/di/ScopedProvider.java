package app.di;

import javax.inject.Provider;

/**
 * Adds no members of its own beyond javax.inject.Provider.
 */
public interface ScopedProvider<T> extends Provider<T> {
}
