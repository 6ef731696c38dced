/* Host stand-in: part of the plugin API of the bug-tracking host, which is not rebuilt here. */
package net.catcloud.plugin;

/**
 * A plugin whose tables the host migrates from the version installed before.
 */
public interface Migration {

    boolean needMigration(PluginContext context, String previousVersion);

    void doMigration(PluginContext context, String previousVersion);
}
