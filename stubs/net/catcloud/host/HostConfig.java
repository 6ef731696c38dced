/* Host stand-in: the Spring configuration that the bug-tracking host gives its plugins; the host is not rebuilt here. */
package net.catcloud.host;

import java.util.Properties;

import javax.sql.DataSource;

import net.catcloud.plugin.CATLogger;
import net.catcloud.plugin.ProjectManager;
import net.catcloud.plugin.ServiceManager;
import net.catcloud.plugin.async.AsyncContextFactory;

import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.velocity.app.VelocityEngine;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;
import org.springframework.jdbc.datasource.DataSourceTransactionManager;
import org.springframework.jdbc.datasource.DriverManagerDataSource;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.annotation.EnableTransactionManagement;

/**
 * The beans the plugin autowires. The database comes from the settings host.db.url, host.db.user
 * and host.db.password (system properties), with local defaults.
 */
@Configuration
@ComponentScan("plugin.repository")
@EnableTransactionManagement
public class HostConfig {

    static String setting(String name, String defaultValue) {
        return System.getProperty(name, defaultValue);
    }

    @Bean
    public DataSource dataSourceCust() {
        DriverManagerDataSource dataSource = new DriverManagerDataSource(
                setting("host.db.url", "jdbc:mariadb://localhost:3306/catsvn"),
                setting("host.db.user", "catsvn"), setting("host.db.password", "catsvn"));
        dataSource.setDriverClassName("org.mariadb.jdbc.Driver");
        return dataSource;
    }

    @Bean
    public PlatformTransactionManager transactionManager(DataSource dataSourceCust) {
        return new DataSourceTransactionManager(dataSourceCust);
    }

    @Bean
    public VelocityEngine velocityEngine() {
        Properties properties = new Properties();
        properties.setProperty("resource.loader", "class");
        properties.setProperty("class.resource.loader.class", "org.apache.velocity.runtime.resource.loader.ClasspathResourceLoader");
        properties.setProperty("input.encoding", "UTF-8");
        properties.setProperty("output.encoding", "UTF-8");
        properties.setProperty("runtime.log.logsystem.class", "org.apache.velocity.runtime.log.Log4JLogChute");
        properties.setProperty("runtime.log.logsystem.log4j.logger", "velocity");
        return new VelocityEngine(properties);
    }

    @Bean
    public CATLogger catLogger() {
        if (!Logger.getRootLogger().getAllAppenders().hasMoreElements()) {
            BasicConfigurator.configure();
            Logger.getRootLogger().setLevel(Level.INFO);
        }
        return new CATLogger();
    }

    @Bean
    public ProjectManager projectManager(DataSource dataSourceCust) {
        return new ProjectManager(dataSourceCust);
    }

    @Bean
    public ServiceManager serviceManager() {
        return new ServiceManager();
    }

    @Bean
    public AsyncContextFactory asyncContextFactory() {
        return new AsyncContextFactory();
    }
}
