/*
 * Callback contract with a single method taking an Integer result.
 */
package com.jalsano.jalsano.interfaces;

public interface ReportingTaskCompletionHandler {
    void reportingTaskHandler(Integer param);
}
