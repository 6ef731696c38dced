/* Host stand-in: part of the plugin API of the bug-tracking host, which is not rebuilt here. */
package net.catcloud.plugin;

import java.util.List;

import javax.sql.DataSource;

import org.springframework.jdbc.core.JdbcTemplate;

/**
 * Gives the projects of a service from the host's table host_project.
 */
public class ProjectManager {

    private final JdbcTemplate jdbcTemplate;

    public ProjectManager(DataSource dataSource) {
        this.jdbcTemplate = new JdbcTemplate(dataSource);
    }

    public List<Project> getProjects(int serviceId) {
        return jdbcTemplate.query("SELECT project_id, project_key, project_name FROM host_project WHERE service_id = ? ORDER BY project_id",
                (rs, rowNum) -> new HostProject(rs.getInt(1), rs.getString(2), rs.getString(3)), serviceId);
    }

    /**
     * A row of host_project.
     */
    public static class HostProject implements Project {
        private final int projectId;
        private final String projectKey;
        private final String projectName;

        public HostProject(int projectId, String projectKey, String projectName) {
            this.projectId = projectId;
            this.projectKey = projectKey;
            this.projectName = projectName;
        }

        @Override
        public int getProjectId() {
            return projectId;
        }

        @Override
        public String getProjectKey() {
            return projectKey;
        }

        @Override
        public String getProjectName() {
            return projectName;
        }
    }
}
