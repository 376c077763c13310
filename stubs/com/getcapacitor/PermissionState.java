// Stand-in for the web-app bridge library (com.getcapacitor), written from this project's callers only.
package com.getcapacitor;

public enum PermissionState {
  GRANTED,
  DENIED
}
