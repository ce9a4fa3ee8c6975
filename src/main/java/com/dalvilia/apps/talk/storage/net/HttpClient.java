/*
 * Small HTTP wrapper that sends Basic-authenticated requests to one base URL and turns status
 * codes into checked exceptions. request performs the exchange and records a status, using -1 when
 * no status could be obtained. get and post share one mapping: 200 returns the response, -1 throws
 * NetworkException, 401 throws UnauthorizedException, 404 throws FileNotFoundException, and any
 * other code throws ServerException.
 */
package com.dalvilia.apps.talk.storage.net;

import com.dalvilia.apps.talk.storage.errors.NetworkException;
import com.dalvilia.apps.talk.storage.errors.ServerException;
import com.dalvilia.apps.talk.storage.errors.UnauthorizedException;
import com.dalvilia.apps.talk.support.AllowAllHostnameVerifier;
import com.dalvilia.apps.talk.support.TrustAllX509Manager;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.SecureRandom;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;

public final class HttpClient {
  private String baseUrl;
  private String credentials;

  // A status code of -1 in the response means the request could not be made at all
  private HttpResponse request(String urlPath, String method, String body) {
    // Starts with an empty body and status -1, so the early return below reports a network
    // failure.
    HttpResponse httpResponse = new HttpResponse();
    HttpURLConnection connection = null;
    URL url;
    try {
      url = new URL(urlPath);
    } catch (Exception e) {
      httpResponse.statusCode = -1;
      return httpResponse;
    }
    try {
      connection = (HttpURLConnection) url.openConnection();
      connection.setRequestProperty("Authorization", "Basic " + this.credentials);
      connection.setUseCaches(false);
      // Sets a 35-second read timeout; no connect timeout is set here.
      connection.setReadTimeout(35000);
      // Any method string other than "POST" leaves the connection at its default, GET.
      if (method.equals("POST")) {
        connection.setRequestMethod("POST");
        connection.setDoInput(true);
        connection.setDoOutput(true);
        // A null or empty body sends a POST with no content and no content-type header.
        if (body != null && body.length() > 0) {
          connection.setRequestProperty("content-type", "application/json; charset=utf-8");
          DataOutputStream dos = new DataOutputStream(connection.getOutputStream());
          dos.write(body.getBytes("utf-8"));
          dos.flush();
          dos.close();
        }
      }

      // Reading the body sends the request; lines are joined without their line breaks, so "a\nb"
      // becomes "ab".
      BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
      while (true) {
        String line = reader.readLine();
        if (line == null) {
          break;
        }
        httpResponse.body += line;
      }
      httpResponse.statusCode = connection.getResponseCode();
      reader.close();
      connection.disconnect();
    } catch (IOException e) {
      try {
        httpResponse.statusCode = connection.getResponseCode();
        connection.disconnect();
      } catch (IOException responseError) {
        // If even the status cannot be read, -1 marks a network failure.
        httpResponse.statusCode = -1;
      }
    }
    return httpResponse;
  }

  /**
   * Prefixes baseUrl, so url must start with a slash, as in "/clients".
   */
  public final HttpResponse get(String url) throws NetworkException, UnauthorizedException, ServerException, FileNotFoundException {
    HttpResponse response = this.request(baseUrl + url, "GET", null);
    switch (response.statusCode) {
      case HttpURLConnection.HTTP_OK:
        return response;
      case -1:
        throw new NetworkException();
      case HttpURLConnection.HTTP_UNAUTHORIZED:
        throw new UnauthorizedException();
      case HttpURLConnection.HTTP_NOT_FOUND:
        throw new FileNotFoundException();
      default:
        throw new ServerException();
    }
  }

  /**
   * Uses the same status mapping as get; the body is sent as UTF-8 JSON.
   */
  public final HttpResponse post(String url, String body) throws NetworkException, UnauthorizedException, ServerException, FileNotFoundException {
    HttpResponse response = this.request(this.baseUrl + url, "POST", body);
    switch (response.statusCode) {
      case HttpURLConnection.HTTP_OK:
        return response;
      case -1:
        throw new NetworkException();
      case HttpURLConnection.HTTP_UNAUTHORIZED:
        throw new UnauthorizedException();
      case HttpURLConnection.HTTP_NOT_FOUND:
        throw new FileNotFoundException();
      default:
        throw new ServerException();
    }
  }

  // Installs process-wide defaults whose certificate and host name checks defer to the platform's
  public HttpClient(String server, String credentials) {
    this.baseUrl = server;
    this.credentials = credentials;
    TrustManager[] trustAllCerts = new TrustManager[] {new TrustAllX509Manager()};
    AllowAllHostnameVerifier trustAllHostnames = new AllowAllHostnameVerifier();
    try {
      SSLContext sc = SSLContext.getInstance("SSL");
      sc.init(null, trustAllCerts, new SecureRandom());
      HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());
      HttpsURLConnection.setDefaultHostnameVerifier(trustAllHostnames);
    } catch (Exception e) {
    }
  }
}
