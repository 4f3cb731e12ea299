/*
 * Marks the error severity as one value of the log level type.
 */
package com.atlassian.marketplace.expr

case object ERROR extends LogLevel
