/* Host stand-in: part of the plugin API of the bug-tracking host, which is not rebuilt here. */
package net.catcloud.plugin;

/**
 * A project of a service.
 */
public interface Project {

    int getProjectId();

    String getProjectKey();

    String getProjectName();
}
