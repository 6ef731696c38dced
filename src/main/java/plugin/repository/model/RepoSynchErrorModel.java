/*
 * Holds one stored synchronization error as RepoSynchErrorExtractor reads it: repository and error
 * ids, the update time, and the English and Japanese messages.
 */
package plugin.repository.model;

import java.util.Date;

/**
 * A row of plugin_mst_repository_error.
 */
public class RepoSynchErrorModel {

	private Integer repoId;
	private Integer errorId;
	/**
	 * Named errorUpdateDate here but updateDate in RepoSynchErrorDto; the extractor reads it from
	 * update_date.
	 */
	private Date errorUpdateDate;
	private String errorMsgEn;
	private String errorMsgJa;

	public Integer getRepoId() {
		return repoId;
	}

	public void setRepoId(Integer repoId) {
		this.repoId = repoId;
	}

	public Integer getErrorId() {
		return errorId;
	}

	public void setErrorId(Integer errorId) {
		this.errorId = errorId;
	}

	public Date getErrorUpdateDate() {
		return errorUpdateDate;
	}

	public void setErrorUpdateDate(Date errorUpdateDate) {
		this.errorUpdateDate = errorUpdateDate;
	}

	public String getErrorMsgEn() {
		return errorMsgEn;
	}

	public void setErrorMsgEn(String errorMsgEn) {
		this.errorMsgEn = errorMsgEn;
	}

	public String getErrorMsgJa() {
		return errorMsgJa;
	}

	public void setErrorMsgJa(String errorMsgJa) {
		this.errorMsgJa = errorMsgJa;
	}
}
