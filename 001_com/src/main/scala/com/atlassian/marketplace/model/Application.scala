/*
 * Models host applications and their versions keyed by tagged Long build numbers, with scalaz
 * Equal, Order and Show instances for each type. An Application's lazy views and micro-version
 * queries filter its version list by status and sort it by build number; micro-version queries
 * also group published versions whose version strings parse to the same major and minor. Adding or
 * replacing a version runs in any monad with store and search capabilities: the version is stored
 * first, and only a published one then updates each plugin of the application and reindexes
 * plugins. The status companions parse strings case-insensitively and render fixed labels.
 */
package com.atlassian.marketplace.model

import scalaz._
import scalaz.Scalaz._
import scalaz.effect.IO
import scala.util.control.Exception.catching
import com.atlassian.marketplace._
import com.atlassian.marketplace.search.Search
import org.semver.Version

case class Application(
  _id: Application.Id,
  order: Int,
  key: String,
  name: String,
  introduction: String,
  versions: List[ApplicationVersion],
  status: ApplicationStatus,
  _version: ObjVersion = ObjVersion()
) {
  import com.atlassian.marketplace.model.Application.BuildNumber
  import com.atlassian.marketplace.model.Application.BuildNumber.ApplicationBuildNumberOrder
  import com.atlassian.marketplace.model.Application.Id.ApplicationIdShow

  /**
   * Sorts all versions by build number, highest first, and takes the head, so this is None when
   * the application has no versions and may be an unpublished or deleted version.
   */
  lazy val latest = versions.toStream sortWith {_.buildNumber gt _.buildNumber} headOption
  lazy val latestPublished = publishedVersions.toStream sortWith {_.buildNumber gt _.buildNumber} headOption
  lazy val publishedVersions = versions filter { _.status === ApplicationVersionPublished }

  /**
   * Keeps only published versions with a strictly higher build number, in ascending order; with
   * published builds 100, 200 and 300, versionsAfter(200) gives just 300.
   */
  def versionsAfter(buildNum: BuildNumber): List[ApplicationVersion] =
    (versions filter { v => (v.buildNumber > buildNum) && (v.status === ApplicationVersionPublished) }) sortWith {_.buildNumber lt _.buildNumber}

  /**
   * True only when appVersion has the highest build number among published versions of its
   * major.minor line; false when its version string does not parse or that line has no published
   * versions.
   */
  def isLatestMicroVersion(appVersion: ApplicationVersion): Boolean = {
    val latestMicro = matchingPublishedVersions(appVersion) sortWith {_.buildNumber gt _.buildNumber} headOption;
    latestMicro.cata(appVersion.buildNumber === _.buildNumber, false)
  }

  def isFirstMicroVersion(appVersion: ApplicationVersion): Boolean = {
    val firstMicro = matchingPublishedVersions(appVersion) sortWith {_.buildNumber lt _.buildNumber} headOption;
    firstMicro.cata(appVersion.buildNumber === _.buildNumber, false)
  }

  /**
   * Picks the published version of the same major.minor line with the nearest lower build number,
   * or None if appVersion is the first of its line.
   */
  def previousMicroVersion(appVersion: ApplicationVersion): Option[ApplicationVersion] =
    matchingPublishedVersions(appVersion) filter { _.buildNumber lt appVersion.buildNumber } sortWith {_.buildNumber gt _.buildNumber} headOption

  private def matchingPublishedVersions(appVersion: ApplicationVersion): List[ApplicationVersion] = {
    // same major and minor semantic version
    def matches(v1: Version, v2: Version): Boolean =
      // Bumping the minor element of both versions drops their patch parts, so 1.2.3 and 1.2.7
      // compare equal while 1.2.3 and 1.3.0 do not.
      v1.next(Version.Element.MINOR) == v2.next(Version.Element.MINOR)

    // An unparseable version string on appVersion yields Nil, and published versions whose own
    // strings fail to parse are left out.
    semVer(appVersion).cata(
      sv => publishedVersions filter { pv => semVer(pv) map { matches(sv, _) } getOrElse false },
      Nil)
  }

  def version(n: BuildNumber): Option[ApplicationVersion] = versions find { _.buildNumber === n }

  lazy val isJira: Boolean = key === "jira"
  lazy val isConfluence: Boolean = key === "confluence"

  private def semVer(v: ApplicationVersion): Option[Version] =
    // Any Exception thrown while parsing becomes None, so malformed version strings never
    // propagate.
    catching(classOf[Exception]) opt { Version.parse(v.version) }

  override lazy val toString: String =
    "Application(\n  _id = %s\n, order = %s\n, key = %s\n, name = %s\n, introduction = %s\n, versions = %s\n, status = %s\n, _version = %s\n)".format(
      _id.shows, order.shows, key, name, introduction, versions.shows, status.shows, _version.shows)
}

object Application extends ApplicationLenses {
  /**
   * Tagging keeps application ids distinct from build numbers at compile time, although both are
   * Longs.
   */
  type Id = Long @@ Application

  /**
   * Applications sort by their order field, not by id or key.
   */
  implicit def ApplicationOrder: Order[Application] = Order.orderBy(_.order)

  implicit def ApplicationShow: Show[Application] = Show.showFromToString[Application]

  object Id {
    def apply(id: Long): Id = id.asInstanceOf[Id]

    implicit lazy val ApplicationIdEqual: Equal[Application.Id] = Equal.equalA[Application.Id]
    implicit lazy val ApplicationIdShow: Show[Application.Id] = Show.showFromToString[Application.Id]
  }

  /**
   * Lets generic persistence code read the id and version and replace the version through copy.
   */
  implicit val VersionedApplication: Versioned[Application] = new Versioned[Application] {
    def id(a: Application) = a._id
    def version(a: Application) = a._version
    def version(a: Application, newVer: ObjVersion) = a.copy(_version = newVer)
  }

  type BuildNumber = Long @@ ApplicationVersion
  object BuildNumber {
    def apply(n: Long): BuildNumber = n.asInstanceOf[BuildNumber]

    /**
     * A non-numeric, empty or out-of-range string gives a Failure holding the
     * NumberFormatException; "1234" gives Success(1234).
     */
    val parse: String => Validation[Throwable, BuildNumber] =
      (n: String) => validating(classOf[NumberFormatException])(BuildNumber(n.toLong))
    val parseOption: String => Option[BuildNumber] = parse andThen { _.toOption }

    implicit lazy val ApplicationBuildNumberShow: Show[BuildNumber] = Show.showFromToString[BuildNumber]
    implicit lazy val ApplicationBuildNumberEqual: Equal[BuildNumber] = Equal.equalA[BuildNumber]
    /**
     * Compares tagged build numbers as plain Longs.
     */
    implicit lazy val ApplicationBuildNumberOrder: Order[BuildNumber] = Order.orderBy(l => l: Long)
  }
  
  def addOrReplaceVersionAndMarkPluginsCompatible[C: ApplicationStore: ApplicationPluginsStore: Search: PluginStore](
    o: Application,
    v: ApplicationVersion
  ): Kleisli[IO, C, Unit] =
    // The type lambda fixes the environment C so Kleisli over IO fits the single-parameter M of
    // the generic version.
    addOrReplaceVersionAndMarkPluginsCompatibleM[({type λ[+α] = Kleisli[IO, C, α]})#λ](o, v)

  def addOrReplaceVersionAndMarkPluginsCompatibleM[M[+_]: Monad: MApplication: MApplicationPlugins: MSearch: MPlugin](
    o: Application,
    v: ApplicationVersion
  ): M[Unit] = {
    // Runs updateMicroCompatibilityM for every plugin of this application and discards each
    // result.
    def updatePlugins: StreamT[M, Unit] =
      StreamT.fromStream(MPlugin.findAllPlugins[M](PluginQuery(app = some(o._id)))).flatMap(plugin =>
        Plugin.updateMicroCompatibilityM[M](plugin, o, v).liftM[StreamT].map(p => ()))
    def update: M[Unit] = {
      // Unpublished and deleted versions are stored without touching plugins or the search index.
      if (v.status === ApplicationVersionPublished) {
        // Forcing the stream runs every plugin update before plugins are reindexed.
        updatePlugins.toStream >> MSearch.reindexPlugins[M]
      } else {
        ().point[M]
      }
    }
    // The version is written before any plugin update runs.
    MApplication.addOrReplaceVersion[M](o, v) >> update
  }
}

case class ApplicationVersion(
  buildNumber: Application.BuildNumber,
  version: String,
  released: Modification,
  status: ApplicationVersionStatus
) {
  import com.atlassian.marketplace.model.Application.BuildNumber.ApplicationBuildNumberShow

  override lazy val toString: String =
    "ApplicationVersion(\n  buildNumber = %s\n, version = %s\n, released = %s,\n, status = %s\n)".format(
      buildNumber.shows, version, released.shows, status.shows)
}

object ApplicationVersion {
  import com.atlassian.marketplace.model.Application.BuildNumber.ApplicationBuildNumberOrder

  /**
   * Two versions are EQ only when structurally equal; when build numbers match but other fields
   * differ, the result is GT whichever argument comes first.
   */
  implicit lazy val ApplicationVersionOrder: Order[ApplicationVersion] = new Order[ApplicationVersion] {
    def order(x: ApplicationVersion, y: ApplicationVersion) = {
      // distinct versions sharing a build number are never treated as equal
      if (x == y) Ordering.EQ
      else x.buildNumber ?|? y.buildNumber match {
        case Ordering.EQ => Ordering.GT
        case o => o
      }
    }
  }

  implicit lazy val ApplicationVersionShow: Show[ApplicationVersion] = Show.showFromToString[ApplicationVersion]
}

case class ApplicationSummary(
  _id: Application.Id,
  order: Int,
  key: String,
  name: String,
  introduction: String,
  status: ApplicationStatus
)

object ApplicationSummary {
  implicit def ApplicationSummaryOrder: Order[ApplicationSummary] = Order.orderBy(_.order)
}

@com.novus.salat.annotations.raw.Salat
sealed abstract class ApplicationStatus
case object ApplicationUnpublished extends ApplicationStatus
case object ApplicationPublished extends ApplicationStatus
case object ApplicationDeleted extends ApplicationStatus

object ApplicationStatus {
  /**
   * Matching ignores case, so "PUBLISHED" gives Some(ApplicationPublished), and any other word
   * gives None.
   */
  def parse(s: String): Option[ApplicationStatus] =
    s.toLowerCase match {
      case "unpublished" => Some(ApplicationUnpublished)
      case "published" => Some(ApplicationPublished)
      case "deleted" => Some(ApplicationDeleted)
      case _ => None
    }

  /**
   * Deleted is left out of the settable values.
   */
  val settableValues = List(ApplicationUnpublished, ApplicationPublished)
  
  implicit val ApplicationStatusShow: Show[ApplicationStatus] = shows {
    case ApplicationUnpublished => "Unpublished"
    case ApplicationPublished => "Published"
    case ApplicationDeleted => "Deleted"
  }

  implicit val ApplicationStatusEqual: Equal[ApplicationStatus] = Equal.equalA[ApplicationStatus]
}

@com.novus.salat.annotations.raw.Salat
sealed abstract class ApplicationVersionStatus
case object ApplicationVersionUnpublished extends ApplicationVersionStatus
case object ApplicationVersionPublished extends ApplicationVersionStatus
case object ApplicationVersionDeleted extends ApplicationVersionStatus

object ApplicationVersionStatus {
  def parse(s: String): Option[ApplicationVersionStatus] =
    s.toLowerCase match {
      case "unpublished" => Some(ApplicationVersionUnpublished)
      case "published" => Some(ApplicationVersionPublished)
      case "deleted" => Some(ApplicationVersionDeleted)
      case _ => None
    }

  /**
   * Deleted is left out here too, so only unpublished and published can be chosen.
   */
  val settableValues = List(ApplicationVersionUnpublished, ApplicationVersionPublished)
  
  implicit val ApplicationVersionStatusEqual: Equal[ApplicationVersionStatus] = Equal.equalA[ApplicationVersionStatus]
  
  implicit val ApplicationVersionStatusShow: Show[ApplicationVersionStatus] = shows {
    case ApplicationVersionUnpublished => "Unpublished"
    case ApplicationVersionPublished => "Published"
    case ApplicationVersionDeleted => "Deleted"
  }
}
