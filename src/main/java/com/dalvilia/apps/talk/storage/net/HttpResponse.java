/*
 * Holds the body and status of one request; an empty body and status -1 mean nothing was received,
 * and statusCode can be read only inside this package.
 */
package com.dalvilia.apps.talk.storage.net;

public final class HttpResponse {
  public String body;
  int statusCode;

  public HttpResponse() {
    this.body = "";
    this.statusCode = -1;
  }
}
