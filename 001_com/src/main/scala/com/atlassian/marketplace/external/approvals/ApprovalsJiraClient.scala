/*
 * Creates an approval issue through an issue tracker's REST API for a submitted plugin version.
 * createApprovalIssue first resolves the submitter's tracker account name from their email, then
 * serializes a CreateIssue body naming them as reporter, sends it to the issue endpoint and turns
 * the returned id and key into an IssueCreatedResult with web links. Project, issue type and
 * security level come from config when the client is built.
 */
package com.atlassian.marketplace.external.approvals

import bigtop.core.Url
import com.atlassian.marketplace._
import com.atlassian.marketplace.auth.Account
import com.atlassian.marketplace.external.{ServiceClient, ServiceError}
import com.atlassian.marketplace.http._
import com.atlassian.marketplace.http.rest.representations.Link
import com.atlassian.marketplace.model.{Plugin, PluginVersion, User}

case class ApprovalsJiraClient(config: ApprovalsJiraConfig) {
  import dispatch.classic._
  import scalaz.Scalaz._
  import scalaz.Validation
  import scalaz.effect.IO

  val service = new ServiceClient(config.jira)
  val securityLevel = SecurityLevel(config.securityLevel)
  val projectKey = Project(config.projectKey)
  val issueType = IssueType(config.issueType)
  val webUri = config.webUri
  /**
   * lift-json formats for extraction and serialization; dates use month-day-year.
   */
  implicit val formats = new net.liftweb.json.DefaultFormats {
    override def dateFormatter = new java.text.SimpleDateFormat("MM-dd-yyyy")
  }

  /**
   * A failed lookup and a search with no exact email match both become None, so issue creation
   * goes ahead without a reporter instead of failing.
   */
  private def findJiraAccountName(u: User): IO[Option[String]] = {
    def parseUsers(s: String): List[UserSearchResult] = net.liftweb.json.JsonParser.parse(s).children.map { _.extract[UserSearchResult] }

    //The "username" query parameter of the user search endpoint is matched against the user's email address.
    val r = service.request / "api" / "2" / "user" / "search" <<? List("username" -> u.email)
    service.executeOptGet(r, { s =>
      //Grab the user name of the first result whose email address matches
      parseUsers(s).filter(_.emailAddress === u.email).headOption map { _.name }
    }) map { _.fold(_ => None, identity) }
  }

  /**
   * The reporter lookup runs first because both the request body and the result depend on it; when
   * it is None, the reporter field is None and the description says MPAC.
   */
  def createApprovalIssue(a: Account, ppv: (Plugin, PluginVersion), links: List[Link]): IO[Validation[ServiceError, Option[IssueCreatedResult]]] = {
    val summ = "Marketplace Approval for %s".format(ppv._1.name)
    val signupLink = urlBuilder(URL(webUri.toURI.toASCIIString)) ++/ ("secure", "Signup!default.jspa")

    def req(rep: Option[String]): Request = {
      service.request / "api" / "2" / "issue" <:< Map("Content-Type" -> "application/json") <<
        net.liftweb.json.Serialization.write(issue(rep, summ))
    }

    // The first link whose rel equals s supplies the href; if none matches, the description shows
    // N/A.
    def linkFor(s: String): String = links.find(_.rel === s).map(_.href.shows).getOrElse("N/A")

    def desc(rep: Option[String]): String =
      """
%s has been submitted for approval by %s (%s) to the Atlassian Marketplace
Manage plugin: %s
Manage plugin version: %s
View plugin: %s
Download plugin: %s
Reporter: %s

If the reporter is listed as 'MPAC', the vendor contact did not have a JIRA account when
this approval issue was created. The reporter should be updated once the account is created.
""".format(ppv._1.name, a.user.displayName, a.user.email, linkFor("edit"), linkFor("edit-version"),
        linkFor("alternate"), linkFor("binary"), rep.getOrElse("MPAC"))

    def issue(rep: Option[String], s: String): CreateIssue = CreateIssue(CreateIssueFields(s,
      desc(rep),
      issueType,
      securityLevel,
      projectKey,
      rep map { Reporter(_) }))

    def selfLink(r: IssueCreatedResult): Url = urlBuilder(URL(webUri.toURI.toASCIIString)) ++/ ("browse", r.key)

    for {
      rep <- findJiraAccountName(a.user)
      // The response JSON is extracted as IssueCreatedResponse and combined with webUri and the
      // reporter name; request failures come back on the ServiceError side.
      result <- service.executeGet(req(rep)) { s =>
        net.liftweb.json.JsonParser.parse(s).extract[IssueCreatedResponse] |>
          { IssueCreatedResult(_, webUri, rep) }
      }
    } yield result
  }
}
