/*
 * Holds a service id, a repository id and a project id together as the keys of one project link,
 * each a nullable Integer with a plain getter and setter.
 */
package plugin.repository.model;

/**
 * A project linked to a repository of a service.
 */
public class RepoProjectListModel {

	private Integer serviceId;
	private Integer repoId;
	private Integer projectId;

	public Integer getServiceId() {
		return serviceId;
	}

	public void setServiceId(Integer serviceId) {
		this.serviceId = serviceId;
	}

	public Integer getRepoId() {
		return repoId;
	}

	public void setRepoId(Integer repoId) {
		this.repoId = repoId;
	}

	public Integer getProjectId() {
		return projectId;
	}

	public void setProjectId(Integer projectId) {
		this.projectId = projectId;
	}
}
