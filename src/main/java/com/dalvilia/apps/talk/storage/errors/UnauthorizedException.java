package com.dalvilia.apps.talk.storage.errors;

/**
 * Thrown when the server answers with status 401.
 */
public final class UnauthorizedException extends Exception {
}
