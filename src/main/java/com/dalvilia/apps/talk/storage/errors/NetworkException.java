package com.dalvilia.apps.talk.storage.errors;

/**
 * Thrown when a request could not be made at all, status -1.
 */
public final class NetworkException extends Exception {
}
