/* Host stand-in: part of the plugin API of the bug-tracking host, which is not rebuilt here. */
package net.catcloud.plugin.async;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.catcloud.plugin.PluginContext;

/**
 * Gives AsyncContexts that run tasks one after another on a background thread.
 */
public class AsyncContextFactory {

    private final ExecutorService executor = Executors.newSingleThreadExecutor(r -> {
        Thread thread = new Thread(r, "plugin-async");
        thread.setDaemon(true);
        return thread;
    });

    public AsyncContext create(PluginContext context) {
        return new AsyncContext(executor);
    }

    /**
     * Waits until the tasks given so far have run.
     */
    public void awaitTasks() throws Exception {
        executor.submit(() -> { }).get();
    }
}
