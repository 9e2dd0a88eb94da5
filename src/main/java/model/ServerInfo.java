package model;

/**
 * One entry of SAMP/servers.json: the server's name, the launcher version it wants and the URL of
 * that launcher's APK.
 */
public class ServerInfo {
    private String name;
    private String url;
    private String version;

    public String getName() {
        return name;
    }

    public String getUrl() {
        return url;
    }

    public String getVersion() {
        return version;
    }
}
