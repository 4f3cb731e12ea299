package com.atlassian.marketplace.external.approvals

/**
 * Wraps the fields under a top-level "fields" key, because the issue body is written from this.
 */
case class CreateIssue(fields: CreateIssueFields)
//We can have a reporter of "MPAC" if the approval issue comes through
//prior to the vendor contact having a JIRA account.
