/*
 * Marks the warn severity as one value of the log level type.
 */
package com.atlassian.marketplace.expr

case object WARN extends LogLevel
