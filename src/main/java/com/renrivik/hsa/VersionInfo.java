/*
 * Holds one version entry, parsed from JSON or built from a type and a version name, and exposes
 * the JSON key names next to the values. type and version_name are required: getString throws
 * JSONException when either is missing. url and project_name default to empty and must to 0. Only
 * url and versionName can change after construction.
 */
package com.renrivik.hsa;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One entry of the version JSON: the app itself (type "app") or a resource module keyed by its
 * project name. Url, project name and must may be absent, as in the app entry that
 * GameVersions.SaveToFile writes.
 */
public class VersionInfo {
    private static final String TYPE_KEY = "type";
    private static final String URL_KEY = "url";
    private static final String PROJECT_NAME_KEY = "project_name";
    private static final String VERSION_NAME_KEY = "version_name";
    private static final String MUST_KEY = "must";

    private String type;
    private String url;
    private String projectName;
    private String versionName;
    private int must;

    public VersionInfo(JSONObject jinfo) throws JSONException {
        type = jinfo.getString(TYPE_KEY);
        versionName = jinfo.getString(VERSION_NAME_KEY);
        url = jinfo.optString(URL_KEY, "");
        projectName = jinfo.optString(PROJECT_NAME_KEY, "");
        // optInt also gives 0 when must holds something that is not a number, so absent, zero and
        // unreadable look the same.
        must = jinfo.optInt(MUST_KEY, 0);
    }

    /**
     * must keeps its default of 0 in this constructor.
     */
    public VersionInfo(String type, String versionName) {
        this.type = type;
        this.versionName = versionName;
        this.url = "";
        this.projectName = "";
    }

    /**
     * These return the constant key names, not values, so code that writes an entry back can use
     * the same keys this class reads.
     */
    public String getTypeKey() { return TYPE_KEY; }
    public String getUrlKey() { return URL_KEY; }
    public String getProjectNameKey() { return PROJECT_NAME_KEY; }
    public String getVersionNameKey() { return VERSION_NAME_KEY; }

    public String getType() { return type; }
    public String getUrl() { return url; }
    public String getProjectName() { return projectName; }
    public String getVersionName() { return versionName; }
    public int getMust() { return must; }

    public void setUrl(String url) { this.url = url; }
    public void setVersionName(String versionName) { this.versionName = versionName; }
}
