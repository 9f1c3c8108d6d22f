package com.evvador.dstk.pwddb;

/**
 * Carries one database entry through a conversion callback: the user name of the old entry, and
 * the resource and resource type the callback fills in for the new one.
 */
public class DSPassDBCallbackInfo {
    static final String _RCSID = "$Id $";

    private String username;
    private String resource;
    private String type;

    public DSPassDBCallbackInfo(String username) {
        this.username = username;
    }

    public String getUsername() {
        return username;
    }

    public String getResource() {
        return resource;
    }

    public void setResource(String resource) {
        this.resource = resource;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }
}
