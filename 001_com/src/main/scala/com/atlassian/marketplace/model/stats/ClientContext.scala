/*
 * Turns a comma-separated key=value client-info header and the User-Agent version into a
 * ClientContext paired with the matching Application. parse runs as a Kleisli over an
 * ApplicationStore and ends early, through OptionT, as soon as a required key is missing or
 * malformed. parseM works in any monad with MApplication: it checks the plain fields first and
 * only then looks up the application and its version. fromHeaderWithApplication reads both request
 * headers through Web and passes them to parseM, and fromHeader drops the application from that
 * result.
 */
package com.atlassian.marketplace.model.stats

import com.atlassian.marketplace.{MApplication, liftKOIO}
import com.atlassian.marketplace.model._
import com.atlassian.marketplace.http.Web
import scalaz._, Scalaz._
import scalaz.effect.IO

case class ClientContext(
  clientType: String,
  clientVersion: Option[String],
  appId: java.lang.Long,
  appBuildNumber: java.lang.Long,
  serverId: String,
  sen: Option[String],
  isEvaluation: Boolean,
  userCount: Int
)

object ClientContext {
  val clientInfoHttpHeader = "X-Pac-Client-Info"

  /**
   * The result is None if client, product, sid, eval, users or version is missing, if the product
   * is unknown, if eval or users won't parse, or if the version string isn't among the
   * application's versions; sen and the client version stay optional.
   */
  def parse[C: ApplicationStore](clientInfo: String, userAgent: Option[String]):
      Kleisli[({type F[+A] = OptionT[IO, A]})#F, C, (ClientContext, Application)] = {
    val inputValues = parseValues(clientInfo)
    val clientVersion = userAgent.flatMap(parseUserAgentVersion)
    for {
      clientType <- liftKOIO(inputValues.get("client"))
      applicationName <- liftKOIO(inputValues.get("product"))
      application <- ApplicationStore[C].findByName(applicationName)
      version <- liftKOIO(getAppVersion(application, inputValues.get("version")))
      serverId <- liftKOIO(inputValues.get("sid"))
      evalStr <- liftKOIO(inputValues.get("eval"))
      eval <- liftKOIO(evalStr.parseBoolean.toOption)
      usersStr <- liftKOIO(inputValues.get("users"))
      users <- liftKOIO(usersStr.parseInt.toOption)
    } yield (ClientContext(
      clientType,
      clientVersion,
      application._id,
      version.buildNumber,
      serverId,
      inputValues.get("sen"),
      eval,
      users
    ), application)
  }

  def parseM[M[+_]: Monad: MApplication](clientInfo: String, userAgent: Option[String]): M[Option[(ClientContext, Application)]] = {
    val inputValues = parseValues(clientInfo)
    val clientVersion = userAgent.flatMap(parseUserAgentVersion)
    (for {
      clientType <- inputValues.get("client")
      applicationName <- inputValues.get("product")
      serverId <- inputValues.get("sid")
      // A failed parse becomes None, so users=abc makes the whole result None before any
      // application lookup runs.
      eval <- inputValues.get("eval").flatMap(_.parseBoolean.toOption)
      users <- inputValues.get("users").flatMap(_.parseInt.toOption)
    } yield {
      (for {
        app <- OptionT(MApplication.findApplicationByName(applicationName))
        version <- OptionT(getAppVersion(app, inputValues.get("version")).point[M])
      } yield (ClientContext(
        clientType,
        clientVersion,
        app._id,
        version.buildNumber,
        serverId,
        inputValues.get("sen"),
        eval,
        users
      ), app)).run
    }).sequenceU.map(_.join)
  }

  def fromHeader[M[+_]: Monad: MApplication: Web]: M[Option[ClientContext]] =
    fromHeaderWithApplication[M] map (_.map(_._1))
    
  def fromHeaderWithApplication[M[+_]: Monad: MApplication: Web]: M[Option[(ClientContext, Application)]] =
    for {
      contextHdr <- Web.rqHeader[M](clientInfoHttpHeader)
      userAgentHdr <- Web.rqHeader[M]("User-Agent")
      // Without the client-info header nothing is parsed and the result is None.
      ret <- contextHdr.map(ClientContext.parseM[M](_, userAgentHdr)).sequenceU
    } yield ret.join

  def getAppVersion(app: Application, versionStr: Option[String]): Option[ApplicationVersion] =
    for {
      versionString <- versionStr
      // Matches on the version string with ===, not on the build number.
      version <- app.versions.find(_.version === versionString)
    } yield version

  def parseValues(s: String) = {
    // span splits at the first '=' and drop(1) removes it from the value, so "a=b=c" gives ("a",
    // "b=c").
    def split(s: String) = s.span(_ != '=').map(_.drop(1))
    def trim(ss: (String, String)) = (ss._1.trim, ss._2.trim)
    // Drops entries with an empty key or value, such as "x=" or text with no '='.
    def filter(ss: (String, String)) = if (ss._1.isEmpty || ss._2.isEmpty) Nil else List(ss)
    // For a repeated key, toMap keeps the last value.
    s.split(",").toList.flatMap(split _ andThen trim andThen filter).toMap
  }

  // Expected format is [anything]/[version] [anything]
  def parseUserAgentVersion(s: String): Option[String] = {
    // Only a User-Agent with exactly one '/' yields a version: "Foo/1.2 (x)" gives "1.2", while
    // "Foo/1.2/3" gives None.
    val fields = s.split("/")
    if (fields.length != 2) none
    else fields(1).split(" ").toList.headOption
  }
}
