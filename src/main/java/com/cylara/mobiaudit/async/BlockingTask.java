package com.cylara.mobiaudit.async;

/**
 * Runs {@link #compute()} on the calling thread and then blocks until a result or an error
 * has been delivered through {@link #setResult(Object)} or {@link #setError(Throwable)}.
 */

public abstract class BlockingTask<T> {
    private T result = null;
    private Throwable error = null;
    private final Object lock = new Object();

    protected abstract void compute();

    protected void setResult(T result) {
        this.result = result;
        // Use a non-null value here as well to avoid deadlocks if null is returned.
        if (result == null) 
            this.error = new NullResultException();
        synchronized (lock) { lock.notifyAll(); }
    }

    protected void setError(Throwable error) {
        this.error = error;
        // Use a non-null value here as well to avoid deadlocks if null is thrown.
        if (error == null)
            this.error = new MissingErrorException();
        synchronized (lock) { lock.notifyAll(); }
    }

    public T get() {
        // run(), not start(): compute() executes on the caller's thread. The result must then come
        // from setResult/setError, either during compute() or from another thread.
        new Thread() {
            @Override
            public void run() {
                try {
                    compute();
                } catch (Throwable e) {
                    // A throwable from compute() becomes the error. get() rethrows it, wrapping
                    // checked ones.
                    error = e;
                }
                super.run();
            }
        }.run();
        synchronized (lock) {
            // The loop checks the fields before waiting, so a notify sent before the wait is not
            // lost.
            while (result == null && error == null) {
                try {
                    lock.wait();
                } catch (InterruptedException e) {
                    // An interrupted wait surfaces as a RuntimeException.
                    throw new RuntimeException(e);
                }
            }
        }
        if (error != null) {
            // NullResultException stands for a null result and is mapped back to null.
            if (error instanceof NullResultException) return null;
            if (error instanceof RuntimeException)  throw (RuntimeException)error;
            // wrap any non-unchecked exceptions before rethrowing
            throw new RuntimeException(error);
        }
        return result;
    }
}
