/*
 * Joins the per-domain instruction sets for plugins, vendors, data collection, countries, users,
 * applications, files, Hamlet and scheduled jobs into one type, PPExpr, so one Free program can
 * mix instructions from several domains. Each case of PPExpr is a single-field *Term wrapper. The
 * Functor maps through whichever wrapper it meets by delegating to that domain's own Functor and
 * then rewrapping. The Injection instances let the per-domain constructors target PPExpr, and the
 * object's methods call those constructors with PPExpr fixed, giving callers one namespace;
 * nothing here interprets a program.
 */
package com.atlassian.marketplace.expr

import java.io.InputStream

import com.atlassian.marketplace.model._
import com.atlassian.marketplace.model.stats.{ClientContext, PluginAuditEvent}
import com.atlassian.marketplace.files.StoredFile
import com.atlassian.marketplace.model.spamhaus.SpamHausReturnCode

import scalaz._
import effect._
import std.option._
import org.joda.time.{DateTime, Duration}

/**
 * Not sealed, so the compiler cannot check that the Functor's match covers every subclass; a new
 * Term class with no case there fails with a MatchError when it is mapped.
 */
trait PPExpr[+A]

object PPExpr {

  /**
   * Lazy, so it is built on first use; scalaz's Free takes a Functor for the suspended type when a
   * program over PPExpr is stepped or run.
   */
  implicit lazy val PPExprFunctor: Functor[PPExpr] = new Functor[PPExpr] {
    override def map[A, B](a: PPExpr[A])(f: A => B): PPExpr[B] = {
      a match {
        // Each case keeps its wrapper and maps only the inner instruction. For example, mapping f
        // over PluginTerm(t) gives PluginTerm of t mapped by PluginExpr's Functor, so a mapped
        // instruction stays in its own domain.
        case PluginTerm(t)         => PluginTerm(Functor[PluginExpr].map(t)(f))
        case VendorTerm(t)         => VendorTerm(Functor[VendorExpr].map(t)(f))
        case DataCollectionTerm(t) => DataCollectionTerm(Functor[DataCollectionExpr].map(t)(f))
        case CountryTerm(t)        => CountryTerm(Functor[CountryExpr].map(t)(f))
        case UserTerm(t)           => UserTerm(Functor[UserExpr].map(t)(f))
        case ApplicationTerm(t)    => ApplicationTerm(Functor[ApplicationExpr].map(t)(f))
        case FileTerm(t)           => FileTerm(Functor[FileExpr].map(t)(f))
        case HamletTerm(t)         => HamletTerm(Functor[HamletExpr].map(t)(f))
        case ScheduledJobTerm(t)   => ScheduledJobTerm(Functor[ScheduledJobExpr].map(t)(f))
      }
    }
  }

  import scalaz.Free._

  // These implicit Injections allow us to use the smart constructors in the *Expr objects to
  // create instances of (say) Free[PluginExpr, A] and use them as if they were Free[PPExpr, A].

  implicit lazy val PluginExprInjPPExpr: Injection[PluginExpr, PPExpr] = new Injection[PluginExpr, PPExpr] {
    // inj only wraps the instruction in its Term, leaving the instruction and its result type A
    // unchanged; the seven instances below do the same for their domains.
    def inj[A](fa: PluginExpr[A]) = PluginTerm(fa)
  }
  implicit lazy val VendorExprInjPPExpr: Injection[VendorExpr, PPExpr] = new Injection[VendorExpr, PPExpr] {
    def inj[A](fa: VendorExpr[A]) = VendorTerm(fa)
  }
  implicit lazy val DataCollectionExprInjPPExpr: Injection[DataCollectionExpr, PPExpr] = new Injection[DataCollectionExpr, PPExpr] {
    def inj[A](fa: DataCollectionExpr[A]) = DataCollectionTerm(fa)
  }
  implicit lazy val CountryExprInjPPExpr: Injection[CountryExpr, PPExpr] = new Injection[CountryExpr, PPExpr] {
    def inj[A](fa: CountryExpr[A]) = CountryTerm(fa)
  }
  implicit lazy val UserExprInjPPExpr: Injection[UserExpr, PPExpr] = new Injection[UserExpr, PPExpr] {
    def inj[A](fa: UserExpr[A]) = UserTerm(fa)
  }
  implicit lazy val ApplicationExprInjPPExpr: Injection[ApplicationExpr, PPExpr] = new Injection[ApplicationExpr, PPExpr] {
    def inj[A](fa: ApplicationExpr[A]) = ApplicationTerm(fa)
  }
  implicit lazy val FileExprInjPPExpr: Injection[FileExpr, PPExpr] = new Injection[FileExpr, PPExpr] {
    def inj[A](fa: FileExpr[A]) = FileTerm(fa)
  }
  implicit lazy val ScheduledJobExprInjPPExpr: Injection[ScheduledJobExpr, PPExpr] = new Injection[ScheduledJobExpr, PPExpr] {
    def inj[A](fa: ScheduledJobExpr[A]) = ScheduledJobTerm(fa)
  }

  // These smart constructors provide the DSL.

  def createPlugin(f: Long => Plugin) = PluginExpr.createPlugin[PPExpr](f(_))
  /**
   * These constructors, like createPlugin above, fix the target type to PPExpr. updatePlugin takes
   * the old and new Plugin as values, whereas updateVendor and updateUser take a function of the
   * old value.
   */
  def updatePlugin(o: Plugin, n: Plugin) = PluginExpr.updatePlugin[PPExpr](o, n)
  def deletePlugin(p: Plugin) = PluginExpr.deletePlugin[PPExpr](p)
  def addReview(p: Plugin, r: Review) = PluginExpr.addReview[PPExpr](p, r)
  def deleteReview(p: Plugin, r: Review) = PluginExpr.deleteReview[PPExpr](p, r)

  def updateBanner(p: Plugin, b: Option[PluginBanner]) = PluginExpr.updateBanner[PPExpr](p, b)
  def updateLogo(p: Plugin, b: Option[Image]) = PluginExpr.updateLogo[PPExpr](p, b)
  def updateIcon(p: Plugin, b: Option[Image]) = PluginExpr.updateIcon[PPExpr](p, b)

  def findPluginById(id: Long) = PluginExpr.findPluginById[PPExpr](id)
  def findPluginByKey(key: String) = PluginExpr.findPluginByKey[PPExpr](key)
  /**
   * Bounds are optional here and default to None, while findPluginSummaries and
   * findRecentlyUpdatedPluginListings take a QueryBounds defaulting to QueryBounds.default.
   */
  def findPlugins(q: PluginQuery, bounds: Option[QueryBounds] = None) = PluginExpr.findPlugins[PPExpr](q, bounds)
  def findPluginSummaries(q: PluginQuery, bounds: QueryBounds = QueryBounds.default) =
    PluginExpr.findPluginSummaries[PPExpr](q, bounds)
  def findAllPlugins(q: PluginQuery) = PluginExpr.findAllPlugins[PPExpr](q)
  def findPluginsByName(sub: String) = PluginExpr.findPluginsByName[PPExpr](sub)
  def findRecentlyUpdatedPluginListings(bounds: QueryBounds = QueryBounds.default) =
    PluginExpr.findRecentlyUpdatedPluginListings[PPExpr](bounds)
  /**
   * A val rather than a def: the program value is built once when the object is initialised and
   * shared by every caller. findAllCountries and findAllApplications work the same way.
   */
  val findRecentReviews = PluginExpr.findRecentReviews[PPExpr]
  val findPluginsWithSubmittedMarketplaceVersions = PluginExpr.findPluginsWithSubmittedMarketplaceVersions[PPExpr]
  def findLegacyMapping(vid: Long) = PluginExpr.findLegacyMapping[PPExpr](vid)

  def findReviewsBy(uid: Long) = PluginExpr.findReviewsBy[PPExpr](uid)
  /**
   * Runs two chained steps. First the vendor is found from the user's _id, then all plugins are
   * queried with that vendor's _id as the vendor filter; the yielded value is the plugin query's
   * result.
   */
  def findPluginByVendorUser(u: User) =
    for {
      v <- findVendorsForUserId(u._id)
      p <- findAllPlugins(PluginQuery(vendor = some(v._id)))
    } yield p

  /**
   * Only plugin and version are required; every other argument defaults to None, so
   * recordDownload(p, v) passes None for all request, client and SpamHaus details.
   */
  def recordDownload(plugin: Plugin, version: PluginVersion,
    ipAddr: Option[String] = None, referrer: Option[String] = None,
    userAgent: Option[String] = None, from: Option[String] = None,
    client: Option[ClientContext] = None,
    spamHausResult: Option[SpamHausReturnCode] = None) =
    PluginExpr.recordDownload[PPExpr](plugin, version, ipAddr, referrer, userAgent,
      from, client, spamHausResult)

  /**
   * As with the other create methods, the caller gives a function from a Long to the entity, so
   * the Long is supplied by whatever handles the instruction, not by the caller.
   */
  def createVendor(f: Long => Vendor) = VendorExpr.createVendor[PPExpr](f)
  def updateVendor(o: Vendor, f: Vendor => Vendor) = VendorExpr.updateVendor[PPExpr](o, f)
  def deleteVendor(v: Vendor) = VendorExpr.deleteVendor[PPExpr](v)
  def findVendorById(vid: Long) = VendorExpr.findVendorById[PPExpr](vid)
  /**
   * Takes the query and bounds in separate lists, with the query defaulting to VendorQuery(), and
   * forwards both in one list; findAllVendors()(None) uses the default query with no bounds.
   */
  def findAllVendors(q: VendorQuery = VendorQuery())(b: Option[QueryBounds]) = VendorExpr.findAllVendors[PPExpr](q, b)
  def findVendorsForUserId(uid: Long) = VendorExpr.findVendorsForUserId[PPExpr](uid)
  def findVendorByName(n: String) = VendorExpr.findVendorByName[PPExpr](n)
  def addVendorContact(v: Vendor, c: User) = VendorExpr.addVendorContact[PPExpr](v, c)

  def recordAuditEvent(event: PluginAuditEvent) = DataCollectionExpr.recordAuditEvent[PPExpr](event)

  val findAllCountries = CountryExpr.findAllCountries[PPExpr]()
  def findCountryById(id: Long) = CountryExpr.findCountryById[PPExpr](id)

  def createUser(f: Long => User) = UserExpr.createUser[PPExpr](f)
  def updateUser(o: User, f: User => User) = UserExpr.updateUser[PPExpr](o, f)
  def findUserById(id: Long) = UserExpr.findUserById[PPExpr](id)
  /**
   * The reverse of findAllVendors: both arguments arrive in one list here and are forwarded
   * curried, query first.
   */
  def findAllUsers(q: UserQuery, b: QueryBounds) = UserExpr.findAllUsers[PPExpr](q)(b)
  def findUserByName(username: String) = UserExpr.findUserByName[PPExpr](username)
  def findUsersWithIds(ids: List[Long]) = UserExpr.findUsersWithIds[PPExpr](ids)

  def createApplication(f: Long => Application) = ApplicationExpr.createApplication[PPExpr](f)
  def updateApplication(o: Application, n: Application) = ApplicationExpr.updateApplication[PPExpr](o, n)
  def deleteApplication(a: Application) = ApplicationExpr.deleteApplication[PPExpr](a)
  def addApplicationVersion(a: Application, v: ApplicationVersion) =
    ApplicationExpr.addApplicationVersion[PPExpr](a, v)
  def deleteApplicationVersion(a: Application, v: ApplicationVersion) =
    ApplicationExpr.deleteApplicationVersion[PPExpr](a, v)
  /**
   * Wraps the raw Long in Application.Id before forwarding, so callers pass plain numbers.
   * findApplicationsWithIds does the same to each element, and an empty list forwards an empty
   * list.
   */
  def findApplicationById(id: Long) = ApplicationExpr.findApplicationById[PPExpr](Application.Id(id))
  def findApplicationByKey(key: String) = ApplicationExpr.findApplicationByKey[PPExpr](key)
  def findApplicationByName(n: String) = ApplicationExpr.findApplicationByName[PPExpr](n)
  def findApplicationSummaryByKey(key: String) = ApplicationExpr.findApplicationSummaryByKey[PPExpr](key)
  val findAllApplications = ApplicationExpr.findAllApplications[PPExpr]
  def findApplicationsWithStatus(s: ApplicationStatus) = ApplicationExpr.findApplicationsWithStatus[PPExpr](s)
  def findApplicationsWithIds(ids: List[Long]) = ApplicationExpr.findApplicationsWithIds[PPExpr](ids.map(Application.Id(_)))

  /**
   * The caller's function receives an Option[StoredFile] and must also handle None; its IO[A]
   * result fixes the A passed to FileExpr.serveFile.
   */
  def serveFile[A](fileName: String)(f: Option[StoredFile] => IO[A]) = FileExpr.serveFile[PPExpr, A](fileName)(f)
  def storeFile(fileName: String, contentType: String, is: InputStream) =
    FileExpr.storeFile[PPExpr](fileName, contentType, is)
  def deleteFile(fileName: String) = FileExpr.deleteFile[PPExpr](fileName)

  def findScheduledJob(id: String) = ScheduledJobExpr.findScheduledJob[PPExpr](id)
  /**
   * Forwards id, node, time and period in that order, with time as a joda DateTime and period as a
   * joda Duration.
   */
  def reserveScheduledJob(id: String, node: String, time: DateTime, period: Duration) =
    ScheduledJobExpr.reserveScheduledJob[PPExpr](id, node, time, period)
}
