/*
 * One user search hit: account name and email, parsed from JSON.
 */
package com.atlassian.marketplace.external.approvals

case class UserSearchResult(name: String, emailAddress: String)
