/*
 * Hands a repository's first synchronization to the host's AsyncContext and turns any exception
 * from it into a stored error. The service does the work. On failure, the error DTO is filled
 * through RepositorySVNAPIUtility.setError and given back to the same service to insert.
 */
package plugin.repository.asyncEntry;

import java.util.Locale;

import net.catcloud.plugin.CATLogger;
import net.catcloud.plugin.async.AsyncContext;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

import plugin.repository.dto.RepoSettingDto;
import plugin.repository.dto.RepoSynchErrorDto;
import plugin.repository.service.SvnRepoCommitHistoryService;
import plugin.repository.util.CatPluginException;
import plugin.repository.util.RepositoryPluginConstant;
import plugin.repository.util.RepositorySVNAPIUtility;

/**
 * Runs a repository's initial synchronization through the host's AsyncContext, off the request
 * thread. A failure is logged and stored as the repository's error.
 */
@Component
public class SvnRepoCommitHistoryAsyncEntryPoint {

	@Autowired
	private SvnRepoCommitHistoryService commitHistoryService;
	@Autowired
	private CATLogger catLogger;

	public void initialIntegration(AsyncContext asyncContext, final RepoSettingDto repoSettingDto, final Locale locale) {
		// Exceptions are caught inside the task itself, so each failure is logged and recorded
		// here rather than left to AsyncContext.
		asyncContext.execute(() -> {
			try {
				commitHistoryService.initialIntegration(repoSettingDto, locale);
			} catch (Exception e) {
				catLogger.getLogger().error("[SVNPlugin] Initial integration failed. repoId=" + repoSettingDto.getRepoId(), e);
				RepoSynchErrorDto repoErrorDto = new RepoSynchErrorDto();
				repoErrorDto.setRepoId(repoSettingDto.getRepoId());
				// A CatPluginException with code 1 marks a row locked by a running sync and gets
				// the lock error. Any other exception, including other codes, gets the system
				// error.
				boolean locked = e instanceof CatPluginException && ((CatPluginException) e).getErrorCode() == 1;
				RepositorySVNAPIUtility.setError(repoErrorDto, locked ? RepositoryPluginConstant.REPO_SYNCH_ERROR_LOCK_ACQ
						: RepositoryPluginConstant.REPO_SYNCH_SYSTEM_ERROR);
				// setError leaves updateDate and errorMsg unset, so the service receives only the
				// repo id, the error id and both messages.
				commitHistoryService.insertRepositoryError(repoErrorDto);
			}
		});
	}
}
