package plugin.repository.service;

/**
 * The implementation creates tables only when they do not already exist.
 */
public interface CreateInitialSvnTablesService {
	
	/**
	 * Create initial SVN repo tables
	 */
	void createInitTables();

	/**
	 * Migrate SVN repo tables
	 * 
	 * @param version the version to migrate for
	 */
	void migrateTables(String version);

}
