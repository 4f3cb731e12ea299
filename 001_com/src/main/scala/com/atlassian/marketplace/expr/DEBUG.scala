/*
 * Marks the debug severity as one value of the log level type.
 */
package com.atlassian.marketplace.expr

case object DEBUG extends LogLevel
