/*
 * Creates and upgrades the plugin's tables by running SQL scripts from the classpath against the
 * qualified data source, and probes whether setup has already run. isTableExist reports whether
 * the settings table can be queried, so a caller can choose between createInitTables on a fresh
 * database and migrateTables on an existing one. Both script methods borrow a connection through
 * DataSourceUtils and release it in a finally block, so a failing script still gives the
 * connection back.
 */
package plugin.repository.dao;

import java.sql.Connection;

import javax.sql.DataSource;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.core.io.ClassPathResource;
import org.springframework.dao.EmptyResultDataAccessException;
import org.springframework.jdbc.BadSqlGrammarException;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.datasource.DataSourceUtils;
import org.springframework.jdbc.datasource.init.ResourceDatabasePopulator;
import org.springframework.stereotype.Repository;

@Repository
public class CreateSvnRepoTablesDaoImpl implements CreateSvnRepoTablesDao{
    
    private JdbcTemplate jdbcTemplate;
    
    @Autowired
    public void setDataSource(@Qualifier("dataSourceCust") DataSource dataSource) {
        this.jdbcTemplate = new JdbcTemplate(dataSource);
    }
    
    @Override
    public boolean isTableExist() {
        String sql = "SELECT 1 FROM plugin_mst_repository_settings limit 1";
        try {
            jdbcTemplate.queryForObject(sql, Integer.class);
            return true;
        } catch(BadSqlGrammarException e){
            return false;
        } catch(EmptyResultDataAccessException e){
            return true;
        }
    }

    @Override
    public void createInitTables() {
        ResourceDatabasePopulator rdp = new ResourceDatabasePopulator();
        ClassPathResource script = new ClassPathResource("sql/init_create_tables.sql");
        // The script is read as UTF-8 whatever the platform's default charset is.
        rdp.setSqlScriptEncoding("UTF-8");
        rdp.addScript(script);
        // DataSourceUtils hands back the connection bound to the current Spring transaction if
        // there is one, so the script runs inside it; releasing that one leaves it to the transaction.
        Connection connection = DataSourceUtils.getConnection(jdbcTemplate.getDataSource()); 
        try {
            rdp.populate(connection); 
        } finally {
            DataSourceUtils.releaseConnection(connection, jdbcTemplate.getDataSource());
        }
    }

    @Override
    public void migrateTables(String version) {
        ResourceDatabasePopulator rdp = new ResourceDatabasePopulator();
        ClassPathResource script = new ClassPathResource("sql/migrate_tables_1.2.0.sql");
        rdp.setSqlScriptEncoding("UTF-8");
        rdp.addScript(script);
        Connection connection = DataSourceUtils.getConnection(jdbcTemplate.getDataSource()); 
        try {
            rdp.populate(connection); 
        } finally {
            DataSourceUtils.releaseConnection(connection, jdbcTemplate.getDataSource());
        }
    }
}
