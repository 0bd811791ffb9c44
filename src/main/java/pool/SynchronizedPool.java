/*
 * Thread-safe SimplePool: acquire and release run under one private lock.
 */
package pool;

import androidx.core.util.Pools.SimplePool;

import java.util.Objects;

public class SynchronizedPool<T> extends SimplePool<T> {
    private final Object lock = new Object();

    public SynchronizedPool(int maxPoolSize) {
        super(maxPoolSize);
    }

    @Override
    public boolean release(T instance) {
        // A null instance is rejected with NullPointerException before locking.
        Objects.requireNonNull(instance, "instance");

        synchronized (lock) {
            return super.release(instance);
        }
    }

    @Override
    public T acquire() {
        synchronized (lock) {
            return super.acquire();
        }
    }
}
