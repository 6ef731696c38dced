/*
 * Carries one commit toward the bug tab. It mirrors RepoCommitHistoryModel's fields, adds a
 * display label, and holds its changed files as RepoCommitHistoryFileDto entries.
 */
package plugin.repository.dto;

import java.util.Date;
import java.util.List;

/**
 * One commit of a repository, with its changed files, as the bug tab shows it.
 */
public class RepoCommitHistoryDto {

	private Integer repositoryId;
	private Integer bugId;
	private Long revision;
	private String author;
	private String message;
	/**
	 * A text label rather than a count; nothing in this class derives it from the file list.
	 */
	private String fileSizeLabel;
	/**
	 * The getter returns the same mutable Date instance the setter stored.
	 */
	private Date date;
	/**
	 * No empty list is created here, unlike RepoSettingDto's selected projects, so this stays null
	 * until set.
	 */
	private List<RepoCommitHistoryFileDto> listRepoCommitFileDto;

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

	public String getFileSizeLabel() {
		return fileSizeLabel;
	}

	public void setFileSizeLabel(String fileSizeLabel) {
		this.fileSizeLabel = fileSizeLabel;
	}

	public Date getDate() {
		return date;
	}

	public void setDate(Date date) {
		this.date = date;
	}

	public List<RepoCommitHistoryFileDto> getListRepoCommitFileDto() {
		return listRepoCommitFileDto;
	}

	public void setListRepoCommitFileDto(List<RepoCommitHistoryFileDto> listRepoCommitFileDto) {
		this.listRepoCommitFileDto = listRepoCommitFileDto;
	}
}
