/*
 * Collects the server endpoint paths that the client passes to its URL source to open requests.
 */
package com.alvero.youmonitor.server;

public final class Endpoints {

    public static final String PING_PATH = "/v1/ping";
    public static final String INFO_PATH = "/v1/info";
    public static final String REPOSITORIES_PATH = "/v1/repositories";
    public static final String SYNC_PATH = "/v1/sync";
}
