package com.alvero.youmonitor.server.protocol;

/**
 * A request or reply body of the repository sharing service, carried as JSON in an Envelope.
 */
public abstract class Message {
}
