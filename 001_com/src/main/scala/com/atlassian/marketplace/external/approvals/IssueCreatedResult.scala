/*
 * Turns a creation response into a result with browse and signup links built on the web base URI,
 * plus the reporter name when one was found.
 */
package com.atlassian.marketplace.external.approvals

import bigtop.core.Url
import com.atlassian.marketplace.AbsoluteURI
import com.atlassian.marketplace.http._

case class IssueCreatedResult(id: String, key: String, issueLink: Url, signupLink: Url, reporter: Option[String])

object IssueCreatedResult {
  def apply(r: IssueCreatedResponse, u: AbsoluteURI, rep: Option[String]): IssueCreatedResult = {
    // For example, key MP-12 becomes base/browse/MP-12.
    val issueLink = urlBuilder(URL(u.toURI.toASCIIString)) ++/ ("browse", r.key)
    val signupLink = urlBuilder(URL(u.toURI.toASCIIString)) ++/ ("secure", "Signup!default.jspa")

    IssueCreatedResult(r.id, r.key, issueLink, signupLink, rep)
  }
}
