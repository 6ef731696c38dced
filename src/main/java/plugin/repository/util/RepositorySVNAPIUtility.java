package plugin.repository.util;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Collection;
import java.util.Locale;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.apache.sshd.common.SshConstants;
import org.apache.sshd.common.SshException;
import org.tmatesoft.svn.core.SVNErrorCode;
import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.SVNProperties;
import org.tmatesoft.svn.core.SVNURL;
import org.tmatesoft.svn.core.auth.BasicAuthenticationManager;
import org.tmatesoft.svn.core.auth.ISVNAuthenticationManager;
import org.tmatesoft.svn.core.auth.SVNAuthentication;
import org.tmatesoft.svn.core.auth.SVNSSHAuthentication;
import org.tmatesoft.svn.core.internal.io.dav.DAVRepositoryFactory;
import org.tmatesoft.svn.core.internal.io.fs.FSRepositoryFactory;
import org.tmatesoft.svn.core.internal.io.svn.SVNRepositoryFactoryImpl;
import org.tmatesoft.svn.core.io.SVNRepository;
import org.tmatesoft.svn.core.io.SVNRepositoryFactory;

import plugin.repository.dto.RepoSettingDto;
import plugin.repository.dto.RepoSynchErrorDto;

/**
 * Subversion access through SVNKit: connection with the setting's credentials, log entries and
 * file contents. Connection failures are reported in a RepoSynchErrorDto, not thrown.
 */
public class RepositorySVNAPIUtility {

	private static final String SVN_SSH_PROTOCOL = "svn+ssh";

	static {
		// SVNKit's default svn+ssh client (trilead) offers no key exchange that a current OpenSSH
		// server accepts; its Apache SSHD client does. It is chosen when SVNKit first opens svn+ssh.
		System.setProperty("svnkit.ssh.client", "apache");
		registerFactories();
	}

	private static void registerFactories() {
		DAVRepositoryFactory.setup();
		SVNRepositoryFactoryImpl.setup();
		FSRepositoryFactory.setup();
	}

	/**
	 * Registers SVNKit's repository factories for http(s), svn, svn+ssh and file.
	 */
	public static void setupLibrary(RepoSettingDto repoSettingDto, Logger logger) {
		registerFactories();
		logger.debug("[SVNPlugin] SVNKit set up for " + repoSettingDto.getRepositoryPath());
	}

	/**
	 * Opens the setting's repository and checks the connection. On failure null is returned and
	 * repoErrorDto holds the repo id, the REPO_SYNC_* error id and the messages.
	 */
	public static SVNRepository setSvnRepository(RepoSynchErrorDto repoErrorDto, RepoSettingDto repoSettingDto,
			Long startRevision, Locale locale, Logger logger) {
		repoErrorDto.setRepoId(repoSettingDto.getRepoId());
		String userName = StringUtils.defaultString(repoSettingDto.getRepoUserName());
		String password = StringUtils.defaultString(repoSettingDto.getRepoPassword());
		String privateKey = StringUtils.defaultString(repoSettingDto.getRepoPrivateKeyString());
		SVNRepository repository = null;
		try {
			SVNURL url = SVNURL.parseURIEncoded(StringUtils.defaultString(repoSettingDto.getRepositoryPath()).trim());
			ISVNAuthenticationManager authenticationManager;
			if (SVN_SSH_PROTOCOL.equals(url.getProtocol())) {
				if (userName.isEmpty() || (privateKey.isEmpty() && password.isEmpty())) {
					setError(repoErrorDto, RepositoryPluginConstant.REPO_SYNC_SSH_REQFIELD);
					return null;
				}
				int port = repoSettingDto.getPortNumber() != null && repoSettingDto.getPortNumber() > 0
						? repoSettingDto.getPortNumber() : -1;
				SVNAuthentication authentication;
				if (privateKey.isEmpty()) {
					authentication = SVNSSHAuthentication.newInstance(userName, password.toCharArray(), port, false, url, false);
				} else {
					authentication = SVNSSHAuthentication.newInstance(userName, privateKey.toCharArray(),
							StringUtils.defaultString(repoSettingDto.getRepoPassPhrase()).toCharArray(), port, false, url, false);
				}
				authenticationManager = BasicAuthenticationManager.newInstance(new SVNAuthentication[] { authentication });
			} else {
				authenticationManager = BasicAuthenticationManager.newInstance(userName, password.toCharArray());
			}
			repository = SVNRepositoryFactory.create(url);
			repository.setAuthenticationManager(authenticationManager);
			repository.testConnection();
			logger.info("[SVNPlugin] Connected to " + url + " startRevision=" + startRevision);
			return repository;
		} catch (SVNException e) {
			logger.warn("[SVNPlugin] Connection failed: " + repoSettingDto.getRepositoryPath() + " " + e.getMessage());
			setError(repoErrorDto, getErrorId(e, repoSettingDto.getRepositoryPath()));
			if (repository != null) {
				repository.closeSession();
			}
			return null;
		}
	}

	/**
	 * Maps an SVNKit failure to a REPO_SYNC_* code.
	 */
	private static Integer getErrorId(SVNException e, String repositoryPath) {
		SVNErrorCode code = e.getErrorMessage().getErrorCode();
		int category = code.getCategory();
		if (code == SVNErrorCode.RA_NOT_AUTHORIZED || code == SVNErrorCode.RA_UNKNOWN_AUTH
				|| category == SVNErrorCode.AUTHN_CATEGORY || category == SVNErrorCode.AUTHZ_CATEGORY) {
			return repositoryPath.trim().startsWith(SVN_SSH_PROTOCOL) ? RepositoryPluginConstant.REPO_SYNC_ERROR_AUTHFAIL_SVNSSH
					: RepositoryPluginConstant.REPO_SYNC_ERROR_AUTHFAIL;
		}
		// The Apache SSHD client reports a refused SSH login as an I/O error.
		for (Throwable cause = e.getCause(); cause != null; cause = cause.getCause()) {
			if (cause instanceof SshException
					&& ((SshException) cause).getDisconnectCode() == SshConstants.SSH2_DISCONNECT_NO_MORE_AUTH_METHODS_AVAILABLE) {
				return RepositoryPluginConstant.REPO_SYNC_ERROR_AUTHFAIL_SVNSSH;
			}
		}
		if (e.getCause() instanceof IOException || code == SVNErrorCode.RA_SVN_IO_ERROR
				|| code == SVNErrorCode.RA_SVN_CONNECTION_CLOSED || code == SVNErrorCode.RA_DAV_CONN_TIMEOUT
				|| code == SVNErrorCode.IO_ERROR) {
			return RepositoryPluginConstant.REPO_SYNC_ERROR_CONNECTION_LOST;
		}
		if (code == SVNErrorCode.BAD_URL || code == SVNErrorCode.RA_ILLEGAL_URL || code == SVNErrorCode.FS_NOT_FOUND
				|| code == SVNErrorCode.RA_LOCAL_REPOS_NOT_FOUND || code == SVNErrorCode.RA_LOCAL_REPOS_OPEN_FAILED
				|| code == SVNErrorCode.RA_SVN_REPOS_NOT_FOUND || code == SVNErrorCode.RA_DAV_PATH_NOT_FOUND
				|| code == SVNErrorCode.RA_DAV_REQUEST_FAILED) {
			return RepositoryPluginConstant.REPO_SYNC_ERROR_REPOLOCATION;
		}
		return RepositoryPluginConstant.REPO_SYNC_ERROR_UNKNOWN;
	}

	/**
	 * Sets the error id and its messages from the bundle.
	 */
	public static void setError(RepoSynchErrorDto repoErrorDto, Integer errorId) {
		String key = "plugin.svn.testSVNRepository.error." + errorId;
		repoErrorDto.setErrorId(errorId);
		repoErrorDto.setErrorMsgEn(CommonUtils.getMessage(key, Locale.ENGLISH));
		repoErrorDto.setErrorMsgJa(CommonUtils.getMessage(key, Locale.JAPANESE));
	}

	/**
	 * Log entries with their changed paths from startRevision to endRevision (-1 is HEAD), or
	 * null when the log can't be read.
	 */
	public static Collection getSvnLogEntries(RepoSettingDto repoSettingDto, SVNRepository repository,
			Long startRevision, long endRevision, Logger logger) {
		try {
			if (endRevision < 0) {
				endRevision = repository.getLatestRevision();
			}
			return repository.log(new String[] { "" }, null, startRevision, endRevision, true, true);
		} catch (SVNException e) {
			logger.error("[SVNPlugin] Can't read the log of " + repoSettingDto.getRepositoryPath(), e);
			return null;
		}
	}

	/**
	 * Writes the file at the revision into out and its properties into fileProperties. A read
	 * past out's limit throws LimitOverException; other failures leave out as it is.
	 */
	public static void getRevisionIdFileContets(SVNRepository repository, String filePath,
			SVNProperties fileProperties, long revision, OutputStream out) {
		try {
			repository.getFile(filePath, revision, fileProperties, out);
		} catch (SVNException e) {
			if (e.getCause() instanceof LimitOverException) {
				throw (LimitOverException) e.getCause();
			}
			Logger.getLogger(RepositorySVNAPIUtility.class).error("[SVNPlugin] Can't read " + filePath + "@" + revision, e);
		}
	}
}
