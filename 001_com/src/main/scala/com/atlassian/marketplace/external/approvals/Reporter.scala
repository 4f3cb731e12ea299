/*
 * Account name set as reporter in the creation body.
 */
package com.atlassian.marketplace.external.approvals

case class Reporter(name: String)
