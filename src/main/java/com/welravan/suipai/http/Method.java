/*
 * Lists the two HTTP request methods, GET and POST, as enum constants.
 */
package com.welravan.suipai.http;

public enum Method {
	GET, POST;
}
