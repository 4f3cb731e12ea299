/*
 * Pairs a plugin's approval status string with an optional reason text.
 */
package com.atlassian.marketplace.http.rest.representations

case class PluginApprovalRep(
  status: String,
  reason: Option[String]
) extends Representation
