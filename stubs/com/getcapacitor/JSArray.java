// Stand-in for the web-app bridge library (com.getcapacitor), written from this project's callers only.
package com.getcapacitor;

import org.json.JSONArray;

public class JSArray extends JSONArray {}
