/* Host stand-in: part of the plugin API of the bug-tracking host, which is not rebuilt here. */
package net.catcloud.plugin;

/**
 * Gives the host's services.
 */
public class ServiceManager {

    public Service getService(int serviceId) {
        return new Service(serviceId);
    }
}
