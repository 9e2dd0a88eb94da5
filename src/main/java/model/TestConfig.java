package model;

import java.util.List;

/**
 * SAMP/test.json: the closed-test switches.
 */
public class TestConfig {
    private boolean enabled;
    private boolean loginEnabled;
    private boolean downloadEnabled;
    private boolean serverFilterEnabled;
    private List<String> allowedServers;
    private boolean testersOnly;
    private List<String> testers;
    private String message;

    public boolean isEnabled() {
        return enabled;
    }

    public boolean isLoginEnabled() {
        return loginEnabled;
    }

    public boolean isDownloadEnabled() {
        return downloadEnabled;
    }

    public boolean isServerFilterEnabled() {
        return serverFilterEnabled;
    }

    public List<String> getAllowedServers() {
        return allowedServers;
    }

    public boolean isTestersOnly() {
        return testersOnly;
    }

    public List<String> getTesters() {
        return testers;
    }

    public String getMessage() {
        return message;
    }
}
