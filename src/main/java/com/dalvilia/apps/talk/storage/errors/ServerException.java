package com.dalvilia.apps.talk.storage.errors;

/**
 * Thrown for any status other than 200, -1, 401 or 404.
 */
public final class ServerException extends Exception {
}
