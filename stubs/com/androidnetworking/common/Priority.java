/*
 * Stand-in for Fast Android Networking (com.androidnetworking), which no registry here serves: a request's
 * priority. The stand-in runs each request as it is asked for, so the priority changes nothing.
 */
package com.androidnetworking.common;

public enum Priority {
    /**
     * Only HIGH; the library's enum also has LOW, MEDIUM and IMMEDIATE.
     */
    HIGH
}
