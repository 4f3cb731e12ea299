/*
 * Marks the info severity as one value of the log level type.
 */
package com.atlassian.marketplace.expr

case object INFO extends LogLevel
