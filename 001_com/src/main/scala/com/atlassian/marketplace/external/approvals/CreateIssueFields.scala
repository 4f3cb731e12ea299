/*
 * Fields of the issue-creation JSON body; names match serialized keys.
 */
package com.atlassian.marketplace.external.approvals

case class CreateIssueFields(summary: String,
  description: String,
  issuetype: IssueType,
  security: SecurityLevel,
  project: Project,
  reporter: Option[Reporter])
