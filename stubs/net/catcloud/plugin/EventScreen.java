/* Host stand-in: part of the plugin API of the bug-tracking host, which is not rebuilt here. */
package net.catcloud.plugin;

/**
 * The host screen a plugin request comes from.
 */
public enum EventScreen {
    PROJECT_BTS, SCOPE, SERVICE_BTS
}
