/*
 * Replacement for org.geotoolkit.gui.javafx.util, which no registry serves: only what the program calls.
 */
package org.geotoolkit.gui.javafx.util;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import javafx.concurrent.Task;

/**
 * Runs tasks off the FX thread, on a pool of daemon threads with no bound: a task may wait for
 * others that it submits.
 */
public final class TaskManager {

    public static final TaskManager INSTANCE = new TaskManager();

    private final ExecutorService pool = Executors.newCachedThreadPool(r -> {
        final Thread t = new Thread(r, "TaskManager");
        t.setDaemon(true);
        return t;
    });

    private TaskManager() {
    }

    public <T> Task<T> submit(final Task<T> task) {
        pool.submit(task);
        return task;
    }

    public <T> Task<T> submit(final String title, final Callable<T> callable) {
        return submit(new MockTask<>(title, callable));
    }

    public Task submit(final String title, final Runnable runnable) {
        return runnable instanceof Task ? submit((Task) runnable) : submit(new MockTask<>(title, runnable));
    }

    public Task submit(final Runnable runnable) {
        return submit(null, runnable);
    }

    /**
     * A task running a callable or a runnable, under a title.
     */
    public static class MockTask<V> extends Task<V> {

        private final String title;
        private final Callable<V> callable;

        public MockTask(final String title, final Callable<V> callable) {
            this.title = title;
            this.callable = callable;
        }

        public MockTask(final Callable<V> callable) {
            this(null, callable);
        }

        public MockTask(final Runnable runnable) {
            this(null, runnable);
        }

        MockTask(final String title, final Runnable runnable) {
            this(title, () -> {
                runnable.run();
                return null;
            });
        }

        @Override
        protected V call() throws Exception {
            if (title != null) {
                updateTitle(title);
            }
            return callable.call();
        }
    }
}
