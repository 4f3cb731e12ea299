/*
 * Holds the jira ServiceConfig plus project key, issue type, security level strings and webUri.
 */
package com.atlassian.marketplace

import com.atlassian.marketplace.external.ServiceConfig

case class ApprovalsJiraConfig(jira: ServiceConfig, projectKey: String, issueType: String,
  securityLevel: String, webUri: AbsoluteURI)
