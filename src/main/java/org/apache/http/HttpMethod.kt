/*
 * Lists the HTTP request methods as plain enum constants.
 */
package org.apache.http

public enum class HttpMethod {
    GET,
    POST,
    HEAD,
    OPTIONS,
    PUT,
    DELETE,
    TRACE
}
