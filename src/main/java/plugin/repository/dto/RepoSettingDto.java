/*
 * Carries one repository setting between the settings screen, the synchronization and the SVN
 * connection code. RepositorySVNAPIUtility.setSvnRepository reads the path, credentials and port
 * from it to open a session. SvnRepoCommitHistoryAsyncEntryPoint passes it whole to the commit
 * history service. Project links are held both as ids and as host Project objects.
 */
package plugin.repository.dto;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import net.catcloud.plugin.Project;

/**
 * Repository setting as the screens and the sync use it; Jackson writes it for the settings screen.
 */
public class RepoSettingDto {

	/**
	 * setSvnRepository copies this id into the error DTO before anything can fail, so each error
	 * it reports carries it.
	 */
	private Integer repoId;
	private Integer serviceId;
	private Integer settingEnableFlag;
	private Integer repositoryType;
	/**
	 * Used only for svn+ssh: a null or non-positive value is passed to SVNKit as -1, any positive
	 * value as is.
	 */
	private Integer portNumber;
	private Integer userId;
	private String servicekey;
	private String repositoryName;
	/**
	 * setSvnRepository turns null into an empty string, trims it and parses it as an encoded URL.
	 * The svn+ssh scheme selects SSH authentication; every other scheme gets basic user name and
	 * password.
	 */
	private String repositoryPath;
	/**
	 * For svn+ssh, an empty user name, or an empty key together with an empty password, stops the
	 * connection with REPO_SYNC_SSH_REQFIELD.
	 */
	private String repoUserName;
	private String repoPassword;
	/**
	 * When non-empty, the key wins over the password for svn+ssh and is used with repoPassPhrase,
	 * a null passphrase becoming empty.
	 */
	private String repoPrivateKeyString;
	private String repoPassPhrase;
	private String projectNames;
	private List<Integer> projectIds;
	/**
	 * Starts as an empty ArrayList, so the getter returns null only after
	 * setSelectedProjectList(null); projectIds has no default and starts null.
	 */
	private List<Project> selectedProjectList = new ArrayList<>();
	private Date settingDatetime;

	public Integer getRepoId() {
		return repoId;
	}

	public void setRepoId(Integer repoId) {
		this.repoId = repoId;
	}

	public Integer getServiceId() {
		return serviceId;
	}

	public void setServiceId(Integer serviceId) {
		this.serviceId = serviceId;
	}

	public Integer getSettingEnableFlag() {
		return settingEnableFlag;
	}

	public void setSettingEnableFlag(Integer settingEnableFlag) {
		this.settingEnableFlag = settingEnableFlag;
	}

	public Integer getRepositoryType() {
		return repositoryType;
	}

	public void setRepositoryType(Integer repositoryType) {
		this.repositoryType = repositoryType;
	}

	public Integer getPortNumber() {
		return portNumber;
	}

	public void setPortNumber(Integer portNumber) {
		this.portNumber = portNumber;
	}

	public Integer getUserId() {
		return userId;
	}

	public void setUserId(Integer userId) {
		this.userId = userId;
	}

	public String getServicekey() {
		return servicekey;
	}

	public void setServicekey(String servicekey) {
		this.servicekey = servicekey;
	}

	public String getRepositoryName() {
		return repositoryName;
	}

	public void setRepositoryName(String repositoryName) {
		this.repositoryName = repositoryName;
	}

	public String getRepositoryPath() {
		return repositoryPath;
	}

	public void setRepositoryPath(String repositoryPath) {
		this.repositoryPath = repositoryPath;
	}

	public String getRepoUserName() {
		return repoUserName;
	}

	public void setRepoUserName(String repoUserName) {
		this.repoUserName = repoUserName;
	}

	public String getRepoPassword() {
		return repoPassword;
	}

	public void setRepoPassword(String repoPassword) {
		this.repoPassword = repoPassword;
	}

	public String getRepoPrivateKeyString() {
		return repoPrivateKeyString;
	}

	public void setRepoPrivateKeyString(String repoPrivateKeyString) {
		this.repoPrivateKeyString = repoPrivateKeyString;
	}

	public String getRepoPassPhrase() {
		return repoPassPhrase;
	}

	public void setRepoPassPhrase(String repoPassPhrase) {
		this.repoPassPhrase = repoPassPhrase;
	}

	public String getProjectNames() {
		return projectNames;
	}

	public void setProjectNames(String projectNames) {
		this.projectNames = projectNames;
	}

	public List<Integer> getProjectIds() {
		return projectIds;
	}

	public void setProjectIds(List<Integer> projectIds) {
		this.projectIds = projectIds;
	}

	public List<Project> getSelectedProjectList() {
		return selectedProjectList;
	}

	public void setSelectedProjectList(List<Project> selectedProjectList) {
		this.selectedProjectList = selectedProjectList;
	}

	public Date getSettingDatetime() {
		return settingDatetime;
	}

	public void setSettingDatetime(Date settingDatetime) {
		this.settingDatetime = settingDatetime;
	}
}
