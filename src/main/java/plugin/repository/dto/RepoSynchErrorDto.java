/*
 * Holds one synchronization error for display. setError fills errorId and the English and Japanese
 * texts from the message bundle, while errorMsg and the formatted date are separate fields that
 * setError leaves null.
 */
package plugin.repository.dto;

import java.util.Date;

/**
 * A repository's synchronization error, with its message in both languages and the one to show.
 */
public class RepoSynchErrorDto {

	private Integer repoId;
	private Integer errorId;
	/**
	 * setError never sets this date; it stays null unless other code fills it.
	 */
	private Date updateDate;
	private String errorMsg;
	private String errorMsgEn;
	private String errorMsgJa;
	/**
	 * The accessors keep the same spelling, so renaming it changes the bean property name
	 * formattedUpadteDate.
	 */
	private String formattedUpadteDate;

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

	public Date getUpdateDate() {
		return updateDate;
	}

	public void setUpdateDate(Date updateDate) {
		this.updateDate = updateDate;
	}

	public String getErrorMsg() {
		return errorMsg;
	}

	public void setErrorMsg(String errorMsg) {
		this.errorMsg = errorMsg;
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

	public String getFormattedUpadteDate() {
		return formattedUpadteDate;
	}

	public void setFormattedUpadteDate(String formattedUpadteDate) {
		this.formattedUpadteDate = formattedUpadteDate;
	}
}
