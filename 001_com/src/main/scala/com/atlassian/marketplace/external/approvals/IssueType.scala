/*
 * Name of the issue type sent in the creation body.
 */
package com.atlassian.marketplace.external.approvals

case class IssueType(name: String)
