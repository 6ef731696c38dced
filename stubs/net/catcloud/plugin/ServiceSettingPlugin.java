/* Host stand-in: part of the plugin API of the bug-tracking host, which is not rebuilt here. */
package net.catcloud.plugin;

import java.util.Locale;

/**
 * A plugin with an entry in the service settings menu.
 */
public interface ServiceSettingPlugin {

    ServiceSettingMenu getServiceSettingMenu(Locale locale);
}
