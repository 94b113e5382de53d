/*
 * Memoizes a delegate provider. The first get call runs the delegate under a lock, stores its
 * result and drops the delegate. Later calls return the stored value without taking the lock, and
 * the volatile fields let that unlocked read see a value published by another thread.
 */
package app.di;

import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class DoubleCheckProvider<T> implements Provider<T> {
    private static final Object UNSET = new Object();
    private volatile Provider<T> delegate;
    private volatile Object instance = UNSET;

    private DoubleCheckProvider(Provider<T> delegate) {
        this.delegate = delegate;
    }

    /**
     * An existing DoubleCheckProvider is returned unchanged so it is never wrapped twice, and
     * checkNotNull rejects a null delegate.
     */
    public static <P extends Provider<T>, T> Provider<T> wrap(P delegate) {
        Preconditions.checkNotNull(delegate);
        if (delegate instanceof DoubleCheckProvider) {
            return delegate;
        }
        return new DoubleCheckProvider<>(delegate);
    }

    @Override
    public T get() {
        T t = (T) this.instance;
        if (t == UNSET) {
            synchronized (this) {
                t = (T) this.instance;
                if (t == UNSET) {
                    T result = this.delegate.get();
                    // The lock is reentrant, so a delegate that calls back into get on the same
                    // thread may already have stored a value here; resolveReentrant then throws if
                    // that value differs from this result.
                    this.instance = resolveReentrant(this.instance, result);
                    this.delegate = null;
                    t = result;
                }
            }
        }
        return t;
    }

    public static Object resolveReentrant(Object currentInstance, Object newInstance) {
        if (currentInstance != UNSET && currentInstance != newInstance) {
            throw new IllegalStateException("Scoped provider was invoked recursively returning different results: " + currentInstance + " & " + newInstance + ". This is likely due to a circular dependency.");
        }
        return newInstance;
    }
}
