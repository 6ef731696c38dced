/* Host stand-in: starts the plugin and serves its pages as the bug-tracking host would; the host is not rebuilt here. */
package net.catcloud.host;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.sql.DataSource;

import net.catcloud.plugin.BtsReferenceActivityPlugin;
import net.catcloud.plugin.CATLogger;
import net.catcloud.plugin.Migration;
import net.catcloud.plugin.PluginBase;
import net.catcloud.plugin.PluginContext;
import net.catcloud.plugin.ServiceSettingMenu;
import net.catcloud.plugin.ServiceSettingPlugin;
import net.catcloud.plugin.annotation.CATPlugin;

import org.apache.commons.lang.StringEscapeUtils;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.springframework.context.ApplicationContext;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.core.annotation.AnnotationUtils;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * Creates the host's tables, starts the plugin (init, then migration from the version installed
 * before) and serves on host.port (8080): /plugin/NAME/ACTION, the service settings page
 * /service?serviceId=&serviceKey= and the bug page /bug?serviceId=&projectId=&bugId=
 * (&serviceKey= for a service bug, &eventScreen=SCOPE for the scope screen). The login user is
 * host.loginUserId (1).
 */
public class HostMain {

    private static final String[] HOST_TABLES = {
        "CREATE TABLE IF NOT EXISTS host_project (service_id INT NOT NULL, project_id INT NOT NULL, project_key VARCHAR(32) NOT NULL,"
            + " project_name VARCHAR(255) NOT NULL, PRIMARY KEY (service_id, project_id)) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4",
        "CREATE TABLE IF NOT EXISTS tran_bug (service_id INT NOT NULL, project_id INT NOT NULL, bug_id INT NOT NULL,"
            + " alias_bug_id INT NOT NULL, PRIMARY KEY (service_id, project_id, bug_id)) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4",
        "CREATE TABLE IF NOT EXISTS tran_service_bug (service_id INT NOT NULL, project_id INT NOT NULL, bug_id INT NOT NULL,"
            + " alias_bug_id INT NOT NULL, PRIMARY KEY (service_id, project_id, bug_id)) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4",
        "CREATE TABLE IF NOT EXISTS host_plugin_version (plugin_name VARCHAR(64) NOT NULL PRIMARY KEY, version VARCHAR(32) NOT NULL)"
            + " ENGINE=InnoDB DEFAULT CHARSET=utf8mb4" };

    private final PluginBase plugin;
    private final String name;
    private final String version;
    private final JdbcTemplate jdbcTemplate;
    private final int loginUserId = Integer.parseInt(HostConfig.setting("host.loginUserId", "1"));

    public HostMain(ApplicationContext spring) {
        plugin = (PluginBase) spring.getBeansWithAnnotation(CATPlugin.class).values().iterator().next();
        CATPlugin annotation = AnnotationUtils.findAnnotation(plugin.getClass(), CATPlugin.class);
        name = annotation.name();
        version = annotation.version();
        jdbcTemplate = new JdbcTemplate(spring.getBean("dataSourceCust", DataSource.class));
    }

    public static void main(String[] args) throws Exception {
        AnnotationConfigApplicationContext spring = new AnnotationConfigApplicationContext(HostConfig.class);
        HostMain host = new HostMain(spring);
        host.startPlugin();
        int port = Integer.parseInt(HostConfig.setting("host.port", "8080"));
        Server server = new Server(port);
        ServletContextHandler handler = new ServletContextHandler();
        handler.addServlet(new ServletHolder(host.new HostServlet()), "/*");
        server.setHandler(handler);
        server.start();
        spring.getBean(CATLogger.class).getLogger().info("Host stand-in serving on port " + port);
        server.join();
    }

    public PluginBase getPlugin() {
        return plugin;
    }

    public PluginContext context(HttpServletRequest request, HttpServletResponse response, String action) {
        return new PluginContext(request, response, action, name, version, loginUserId);
    }

    /**
     * Creates the host's tables if absent, calls init, migrates from the recorded version ("0.0.0"
     * the first time) and records the plugin's version.
     */
    public void startPlugin() {
        for (String sql : HOST_TABLES) {
            jdbcTemplate.execute(sql);
        }
        PluginContext context = context(null, null, "");
        plugin.init(context);
        List<String> installed = jdbcTemplate.queryForList("SELECT version FROM host_plugin_version WHERE plugin_name = ?", String.class, name);
        String previousVersion = installed.isEmpty() ? "0.0.0" : installed.get(0);
        if (plugin instanceof Migration && ((Migration) plugin).needMigration(context, previousVersion)) {
            ((Migration) plugin).doMigration(context, previousVersion);
        }
        jdbcTemplate.update("REPLACE INTO host_plugin_version (plugin_name, version) VALUES (?, ?)", name, version);
    }

    private class HostServlet extends HttpServlet {
        private static final long serialVersionUID = 1L;

        @Override
        protected void service(HttpServletRequest req, HttpServletResponse resp) throws IOException {
            req.setCharacterEncoding("UTF-8");
            resp.setCharacterEncoding("UTF-8");
            String path = req.getPathInfo() == null ? "/" : req.getPathInfo();
            String pluginPath = "/plugin/" + name + "/";
            String body;
            try {
                if (path.startsWith(pluginPath)) {
                    body = plugin.action(context(req, resp, path.substring(pluginPath.length())));
                } else if (path.equals("/service")) {
                    body = servicePage(req);
                } else if (path.equals("/bug")) {
                    body = bugPage(req);
                } else {
                    resp.setStatus(HttpServletResponse.SC_NOT_FOUND);
                    body = "Not found";
                }
            } catch (Exception e) {
                log("Request failed: " + path, e);
                resp.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
                body = StringEscapeUtils.escapeHtml(String.valueOf(e));
            }
            if (resp.getContentType() == null) {
                resp.setContentType("text/html; charset=UTF-8");
            }
            resp.getWriter().write(body);
        }
    }

    private String servicePage(HttpServletRequest req) {
        String serviceId = req.getParameter("serviceId");
        String serviceKey = req.getParameter("serviceKey");
        ServiceSettingMenu menu = ((ServiceSettingPlugin) plugin).getServiceSettingMenu(req.getLocale());
        return "<html><body><h1>Service settings</h1><ul><li><a href=\"/plugin/" + name + "/jspHandler/svnAllRepo?serviceId="
                + escape(serviceId) + "&amp;serviceKey=" + escape(serviceKey) + "\">" + escape(menu.getTitle()) + "</a>: "
                + escape(menu.getDescription()) + "</li></ul></body></html>";
    }

    private String bugPage(HttpServletRequest req) {
        int serviceId = Integer.parseInt(req.getParameter("serviceId"));
        int projectId = Integer.parseInt(req.getParameter("projectId"));
        int bugId = Integer.parseInt(req.getParameter("bugId"));
        String key;
        List<Integer> alias;
        if (projectId == 0) {
            key = req.getParameter("serviceKey");
            alias = jdbcTemplate.queryForList("SELECT alias_bug_id FROM tran_service_bug WHERE service_id = ? AND project_id = 0 AND bug_id = ?",
                    Integer.class, serviceId, bugId);
        } else {
            key = jdbcTemplate.queryForObject("SELECT project_key FROM host_project WHERE service_id = ? AND project_id = ?",
                    String.class, serviceId, projectId);
            alias = jdbcTemplate.queryForList("SELECT alias_bug_id FROM tran_bug WHERE service_id = ? AND project_id = ? AND bug_id = ?",
                    Integer.class, serviceId, projectId, bugId);
        }
        String btsId = key + "-" + alias.get(0);
        StringBuilder page = new StringBuilder("<html><body><h1>" + escape(btsId) + "</h1>");
        Locale locale = req.getLocale();
        BtsReferenceActivityPlugin tab = (BtsReferenceActivityPlugin) plugin;
        if (!tab.isHiddenTab(serviceId, projectId, 0)) {
            String screen = req.getParameter("eventScreen") == null ? "PROJECT_BTS" : req.getParameter("eventScreen");
            page.append("<h2>").append(escape(tab.getTabName(locale))).append("</h2><iframe style=\"width:100%;height:600px\" src=\"/plugin/")
                .append(name).append("/initView?serviceId=").append(serviceId).append("&amp;projectId=").append(projectId)
                .append("&amp;bugId=").append(bugId).append("&amp;bts_id=").append(escape(btsId)).append("&amp;eventScreen=")
                .append(escape(screen)).append("\"></iframe>");
        }
        return page.append("</body></html>").toString();
    }

    private static String escape(String text) {
        return StringEscapeUtils.escapeHtml(text);
    }
}
