/* Host stand-in: part of the plugin API of the bug-tracking host, which is not rebuilt here. */
package net.catcloud.plugin.async;

import java.util.concurrent.ExecutorService;

/**
 * Runs a plugin's task off the request thread.
 */
public class AsyncContext {

    private final ExecutorService executor;

    AsyncContext(ExecutorService executor) {
        this.executor = executor;
    }

    public void execute(Runnable task) {
        executor.execute(task);
    }
}
