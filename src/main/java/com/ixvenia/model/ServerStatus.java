/*
 * Holds one server's state in final fields, with Lombok getters and a field-order constructor that
 * both factories call. offline sets ping -1, version "Unknown", zero players and tps 0.0 around
 * the error text, while online leaves errorMessage null.
 */
package com.ixvenia.model;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * Represents the status of a Minecraft server
 */
@Getter
@AllArgsConstructor
public class ServerStatus {

    private final boolean online;
    private final long ping;
    private final String version;
    private final int onlinePlayers;
    private final int maxPlayers;
    private final double tps;
    private final String errorMessage;

    public static ServerStatus offline(String errorMessage) {
        return new ServerStatus(false, -1L, "Unknown", 0, 0, 0.0, errorMessage);
    }

    public static ServerStatus online(long ping, String version, int onlinePlayers, int maxPlayers, double tps) {
        return new ServerStatus(true, ping, version, onlinePlayers, maxPlayers, tps, null);
    }

}
