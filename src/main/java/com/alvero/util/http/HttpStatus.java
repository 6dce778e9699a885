/*
 * Names HTTP status codes by their numeric code; only 200 is listed.
 */
package com.alvero.util.http;

public enum HttpStatus {
  OK(200);

  public final int code;

  HttpStatus(int code) {
    this.code = code;
  }
}
