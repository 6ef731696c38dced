/* Host stand-in: part of the plugin API of the bug-tracking host, which is not rebuilt here. */
package net.catcloud.plugin;

import java.util.Locale;

/**
 * A plugin that adds a tab to the bug page.
 */
public interface BtsReferenceActivityPlugin {

    String getTabName(Locale locale);

    boolean isHiddenTab(int serviceId, int projectId, int processId);
}
