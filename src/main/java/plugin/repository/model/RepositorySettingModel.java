package plugin.repository.model;

import java.util.Date;
import java.util.List;

import net.catcloud.plugin.Project;

/**
 * This is a Model class for repository setting records
 * 
 *
 */
public class RepositorySettingModel {

	/**
	 * When filled by the row mappers, the Integer fields are never null: ResultSet.getInt returns
	 * 0 for a SQL NULL, so a missing value reads as 0.
	 */
	Integer repositoryId;
	Integer serviceId;
	/**
	 * Kept as the integer read from setting_enable; no conversion to a flag is made in this class.
	 */
	Integer repoSettingEnable;
	Integer repoType;
	String repositoryPath;
	String repoUserName;
	/**
	 * The password, private key and passphrase hold exactly the values given to their setters;
	 * this class does not change them.
	 */
	String repoPassword;
	String repoPrivateKey;
	String repoPassPhrase;
	Integer portNumber;
	/**
	 * The row mappers never set settingUpdateDate, userId or selectedProjectIds, so these stay
	 * null on models read through them.
	 */
	Date settingUpdateDate;
	Integer userId;
	String repositoryName;
	/**
	 * selectedProjectList and selectedProjectIds are set separately; setting one does not update
	 * the other.
	 */
	List<Project> selectedProjectList;
	List<Integer> selectedProjectIds;

	public Integer getPortNumber() {
		return portNumber;
	}

	public void setPortNumber(Integer portNumber) {
		this.portNumber = portNumber;
	}

	/**
	 * @return the repositoryId
	 */
	public Integer getRepositoryId() {
		return repositoryId;
	}

	/**
	 * @param repositoryId the repositoryId to set
	 */
	public void setRepositoryId(Integer repositoryId) {
		this.repositoryId = repositoryId;
	}

	/**
	 * @return the repoSettingEnable
	 */
	public Integer getRepoSettingEnable() {
		return repoSettingEnable;
	}

	/**
	 * @return the serviceId
	 */
	public Integer getServiceId() {
		return serviceId;
	}

	/**
	 * @param serviceId
	 *            the serviceId to set
	 */
	public void setServiceId(Integer serviceId) {
		this.serviceId = serviceId;
	}

	/**
	 * @param repoSettingEnable
	 *            the repoSettingEnable to set
	 */
	public void setRepoSettingEnable(Integer repoSettingEnable) {
		this.repoSettingEnable = repoSettingEnable;
	}

	/**
	 * @return the repoType
	 */
	public Integer getRepoType() {
		return repoType;
	}

	/**
	 * @param repoType
	 *            the repoType to set
	 */
	public void setRepoType(Integer repoType) {
		this.repoType = repoType;
	}

	/**
	 * @return the repositoryPath
	 */
	public String getRepositoryPath() {
		return repositoryPath;
	}

	/**
	 * @param repositoryPath
	 *            the repositoryPath to set
	 */
	public void setRepositoryPath(String repositoryPath) {
		this.repositoryPath = repositoryPath;
	}

	/**
	 * @return the repoUserName
	 */
	public String getRepoUserName() {
		return repoUserName;
	}

	/**
	 * @param repoUserName
	 *            the repoUserName to set
	 */
	public void setRepoUserName(String repoUserName) {
		this.repoUserName = repoUserName;
	}

	/**
	 * @return the repoPassword
	 */
	public String getRepoPassword() {
		return repoPassword;
	}

	/**
	 * @param repoPassword
	 *            the repoPassword to set
	 */
	public void setRepoPassword(String repoPassword) {
		this.repoPassword = repoPassword;
	}

	/**
	 * @return the repoPrivateKey
	 */
	public String getRepoPrivateKey() {
		return repoPrivateKey;
	}

	/**
	 * @param repoPrivateKey
	 *            the repoPrivateKey to set
	 */
	public void setRepoPrivateKey(String repoPrivateKey) {
		this.repoPrivateKey = repoPrivateKey;
	}

	/**
	 * @return the settingUpdateDate
	 */
	public Date getSettingUpdateDate() {
		return settingUpdateDate;
	}

	/**
	 * @param settingUpdateDate
	 *            the settingUpdateDate to set
	 */
	public void setSettingUpdateDate(Date settingUpdateDate) {
		this.settingUpdateDate = settingUpdateDate;
	}

	/**
	 * @return the userId
	 */
	public Integer getUserId() {
		return userId;
	}

	/**
	 * @param userId
	 *            the userId to set
	 */
	public void setUserId(Integer userId) {
		this.userId = userId;
	}

	/**
	 * @return the repoPassPhrase
	 */
	public String getRepoPassPhrase() {
		return repoPassPhrase;
	}

	/**
	 * @param repoPassPhrase
	 *            the repoPassPhrase to set
	 */
	public void setRepoPassPhrase(String repoPassPhrase) {
		this.repoPassPhrase = repoPassPhrase;
	}

	

	/**
	 * @return the repositoryName
	 */
	public String getRepositoryName() {
		return repositoryName;
	}

	/**
	 * @param repositoryName
	 *            the repositoryName to set
	 */
	public void setRepositoryName(String repositoryName) {
		this.repositoryName = repositoryName;
	}

	/**
	 * @return the selectedProjectList
	 */
	public List<Project> getSelectedProjectList() {
		// Returns the stored list itself, so projects added to it later through
		// RepositorySettingRowExtractor still show here.
		return selectedProjectList;
	}

	/**
	 * @param selectedProjectList
	 *            the selectedProjectList to set
	 */
	public void setSelectedProjectList(List<Project> selectedProjectList) {
		this.selectedProjectList = selectedProjectList;
	}

	/**
	 * @return the selectedProjectIds
	 */
	public List<Integer> getSelectedProjectIds() {
		return selectedProjectIds;
	}

	/**
	 * @param selectedProjectIds
	 *            the selectedProjectIds to set
	 */
	public void setSelectedProjectIds(List<Integer> selectedProjectIds) {
		this.selectedProjectIds = selectedProjectIds;
	}

}
