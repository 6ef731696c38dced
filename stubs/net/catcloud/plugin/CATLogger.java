/* Host stand-in: part of the plugin API of the bug-tracking host, which is not rebuilt here. */
package net.catcloud.plugin;

import org.apache.log4j.Logger;

/**
 * The host's logger for plugins.
 */
public class CATLogger {

    private final Logger logger = Logger.getLogger("CATPlugin");

    public Logger getLogger() {
        return logger;
    }
}
