package com.branelor;

/**
 * One page of the app: its id, the module that shows it and that module's skin.
 */
public class PageInfo {

    private final String id;
    private final String moduleName;
    private final String skin;

    public PageInfo(String id, String moduleName, String skin) {
        this.id = id;
        this.moduleName = moduleName;
        this.skin = skin;
    }

    public String getId() {
        return id;
    }

    public String getModuleName() {
        return moduleName;
    }

    public String getSkin() {
        return skin;
    }
}
