/* Host stand-in: part of the plugin API of the bug-tracking host, which is not rebuilt here. */
package net.catcloud.plugin;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * What the host hands a plugin for one call: the request and its answer, the action (the path
 * after /plugin/NAME/), the locale and the login user. Sign-in is not rebuilt: the login user is
 * the one the host is set to.
 */
public class PluginContext {

    private final HttpServletRequest request;
    private final HttpServletResponse response;
    private final String action;
    private final String pluginName;
    private final String pluginVersion;
    private final LoginUser loginUser;

    public PluginContext(HttpServletRequest request, HttpServletResponse response, String action,
            String pluginName, String pluginVersion, int loginUserId) {
        this.request = request;
        this.response = response;
        this.action = action;
        this.pluginName = pluginName;
        this.pluginVersion = pluginVersion;
        this.loginUser = new LoginUser(loginUserId);
    }

    public HttpServletRequest getRequest() {
        return request;
    }

    public HttpServletResponse getResponse() {
        return response;
    }

    public String getAction() {
        return action;
    }

    public Locale getLocale() {
        return request != null ? request.getLocale() : Locale.getDefault();
    }

    public LoginUser getLoginUser() {
        return loginUser;
    }

    public String getPluginContextPath() {
        return "/plugin/" + pluginName;
    }

    public String getPluginName() {
        return pluginName;
    }

    public String getPluginVersion() {
        return pluginVersion;
    }

    /**
     * The screen named by the request's eventScreen parameter; the project bug page by default.
     */
    public EventScreen getSourceEventScreen() {
        String screen = request != null ? request.getParameter("eventScreen") : null;
        return screen == null || screen.isEmpty() ? EventScreen.PROJECT_BTS : EventScreen.valueOf(screen);
    }

    public String toJson() {
        Map<String, Object> json = new LinkedHashMap<>();
        json.put("pluginName", pluginName);
        json.put("pluginVersion", pluginVersion);
        json.put("contextPath", getPluginContextPath());
        json.put("action", action);
        json.put("loginUserId", loginUser.getUserId());
        try {
            return new ObjectMapper().writeValueAsString(json);
        } catch (JsonProcessingException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The signed-in user.
     */
    public static class LoginUser {
        private final int userId;

        public LoginUser(int userId) {
            this.userId = userId;
        }

        public int getUserId() {
            return userId;
        }
    }
}
