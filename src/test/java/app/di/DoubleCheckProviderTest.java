/*
 * Tests DoubleCheckProvider.wrap. A wrapped provider calls its delegate once and returns that same
 * instance every time, and wrapping it again returns it unchanged. A delegate that calls back into
 * its own provider and gets a different instance is refused with IllegalStateException.
 */
package app.di;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import java.util.concurrent.atomic.AtomicInteger;

import javax.inject.Provider;

import org.junit.Test;

public class DoubleCheckProviderTest {

    @Test
    public void returnsOneInstanceFromOneDelegateCall() {
        AtomicInteger calls = new AtomicInteger();
        Provider<Object> provider = DoubleCheckProvider.wrap((Provider<Object>) () -> {
            calls.incrementAndGet();
            return new Object();
        });
        assertSame(provider.get(), provider.get());
        assertEquals(1, calls.get());
        assertSame(provider, DoubleCheckProvider.wrap(provider));
    }

    @Test
    public void refusesARecursiveCallThatReturnsAnotherInstance() {
        // A one-slot array lets the lambda reach the provider it is being wrapped into, since a
        // captured local must be effectively final.
        Provider<Object>[] self = new Provider[1];
        AtomicInteger calls = new AtomicInteger();
        self[0] = DoubleCheckProvider.wrap((Provider<Object>) () -> {
            // Only the first call re-enters. The inner call returns one object and the outer call
            // then returns another, and that mismatch is what gets refused.
            if (calls.incrementAndGet() == 1) {
                self[0].get();
            }
            return new Object();
        });
        try {
            self[0].get();
            fail("a circular dependency was not refused");
        } catch (IllegalStateException expected) {
            // Both delegate calls, outer and inner, ran before the refusal.
            assertEquals(2, calls.get());
        }
    }
}
