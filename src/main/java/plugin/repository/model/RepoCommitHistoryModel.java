/*
 * Holds one revision row of a repository with its changed files. RepoCommitHistoryExtractor fills
 * the repository id, revision, author, message and date, but neither bugId nor the file list, so
 * both stay null until other code sets them.
 */
package plugin.repository.model;

import java.util.Date;
import java.util.List;

/**
 * A row of plugin_tran_repository_revision with the files of the commit.
 */
public class RepoCommitHistoryModel {

	private Integer repositoryId;
	private Integer bugId;
	/**
	 * Filled from ext_revision, the repository's own revision number, not the row's id.
	 */
	private Long revision;
	private String author;
	private String message;
	/**
	 * Set from a JDBC Timestamp, a Date subclass that keeps the time of day.
	 */
	private Date date;
	private List<RepoCommitHistoryFileModel> listCommitHistoryFileModel;

	public Integer getRepositoryId() {
		return repositoryId;
	}

	public void setRepositoryId(Integer repositoryId) {
		this.repositoryId = repositoryId;
	}

	public Integer getBugId() {
		return bugId;
	}

	public void setBugId(Integer bugId) {
		this.bugId = bugId;
	}

	public Long getRevision() {
		return revision;
	}

	public void setRevision(Long revision) {
		this.revision = revision;
	}

	public String getAuthor() {
		return author;
	}

	public void setAuthor(String author) {
		this.author = author;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public Date getDate() {
		return date;
	}

	public void setDate(Date date) {
		this.date = date;
	}

	public List<RepoCommitHistoryFileModel> getListCommitHistoryFileModel() {
		return listCommitHistoryFileModel;
	}

	public void setListCommitHistoryFileModel(List<RepoCommitHistoryFileModel> listCommitHistoryFileModel) {
		this.listCommitHistoryFileModel = listCommitHistoryFileModel;
	}
}
