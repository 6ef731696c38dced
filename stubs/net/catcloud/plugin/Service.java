/* Host stand-in: part of the plugin API of the bug-tracking host, which is not rebuilt here. */
package net.catcloud.plugin;

/**
 * A service of the host. The stand-in knows no services of the old type.
 */
public class Service {

    private final int serviceId;

    public Service(int serviceId) {
        this.serviceId = serviceId;
    }

    public int getServiceId() {
        return serviceId;
    }

    public boolean isOldType() {
        return false;
    }
}
