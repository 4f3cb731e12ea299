/*
 * Key of the project an issue is created in.
 */
package com.atlassian.marketplace.external.approvals

case class Project(key: String)
