/*
 * Serializable value object holding a command name and the commandUUID that goes with it. The
 * string constants list the command names this code knows, but setCommand accepts any string,
 * including null.
 */
package com.tormetia.aem.data.model;

import java.io.Serializable;

public class Command implements Serializable {

    /**
     * A fixed serialVersionUID keeps earlier serialized Commands readable after compatible changes
     * to the class.
     */
    private static final long serialVersionUID = -7340295432612061536L;

    public static final String SYNC_LOGS = "sync_logs";
    public static final String PULL_STATS = "pull_stats";
    public static final String PULL = "pull";
    public static final String PUSH = "push";
    public static final String PUSH_STATS = "push_stats";
    public static final String PUSH_LOCATION = "push_location";
    public static final String PUSH_SCREENSHOT = "push_screenshot";
    public static final String ERROR = "error";

    private String command;
    private String commandUUID;


    public String getCommand() {
        return command;
    }

    public void setCommand(String command) {
        this.command = command;
    }

    public String getCommandUUID() {
        return commandUUID;
    }

    public void setCommandUUID(String commandUUID) {
        this.commandUUID = commandUUID;
    }


}
