package com.melravel.fullsecurity;

/**
 * One saved password entry as PasswordManagerActivity lists it; Gson stores the list.
 * A custom entry has appName "custom", a template entry its template name.
 */
public class PasswordListItem {
    private String appName;
    private String title;
    private String username;
    private String filename;
    private boolean isTemplate;
    private boolean priority;

    public PasswordListItem(String appName, String title, String username, String filename,
                            boolean isTemplate, boolean priority) {
        this.appName = appName;
        this.title = title;
        this.username = username;
        this.filename = filename;
        this.isTemplate = isTemplate;
        this.priority = priority;
    }

    public String getAppName() {
        return appName;
    }

    public String getUsername() {
        return username;
    }

    public String getFilename() {
        return filename;
    }

    public boolean isTemplate() {
        return isTemplate;
    }

    public boolean isPriority() {
        return priority;
    }

    // The name shown in the list: the title for custom entries, the template name otherwise
    public String getName() {
        return isTemplate ? appName : title;
    }
}
