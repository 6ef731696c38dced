/*
 * Contract for checking, creating and migrating the plugin's database tables.
 */
package plugin.repository.dao;

public interface CreateSvnRepoTablesDao {

    boolean isTableExist();
    
    void createInitTables();
    
    void migrateTables(String version);
    
}
