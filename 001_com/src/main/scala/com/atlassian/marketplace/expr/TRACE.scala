/*
 * Marks the trace severity as one value of the log level type.
 */
package com.atlassian.marketplace.expr

case object TRACE extends LogLevel
