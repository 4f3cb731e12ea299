/*
 * Holds the id and key returned after creating an issue.
 */
package com.atlassian.marketplace.external.approvals

case class IssueCreatedResponse(id: String, key: String)
