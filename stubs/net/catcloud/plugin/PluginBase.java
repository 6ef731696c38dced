/* Host stand-in: part of the plugin API of the bug-tracking host, which is not rebuilt here. */
package net.catcloud.plugin;

/**
 * What the host calls on a plugin: init once when it starts, action for each request.
 */
public abstract class PluginBase {

    public abstract void init(PluginContext context);

    public abstract String action(PluginContext context) throws Exception;
}
