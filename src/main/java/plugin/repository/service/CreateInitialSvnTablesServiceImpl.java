/*
 * Delegates repository table setup and migration to CreateSvnRepoTablesDao.
 */
package plugin.repository.service;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

import plugin.repository.dao.CreateSvnRepoTablesDao;

@Service
public class CreateInitialSvnTablesServiceImpl implements
		CreateInitialSvnTablesService {
	
	@Autowired
	private CreateSvnRepoTablesDao createSvnRepoTablesDao;
	
	@Override
	@Transactional
	public void createInitTables() {
		// Inside one transaction, tables are created only when isTableExist reports false, so
		// repeated calls leave existing tables as they are.
		if (!(createSvnRepoTablesDao.isTableExist())) {
			createSvnRepoTablesDao.createInitTables();
		}
	}

	@Override
	public void migrateTables(String version) {
		createSvnRepoTablesDao.migrateTables(version);
	}

}
