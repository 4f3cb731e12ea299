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
 * The combined instruction set. Each term wraps exactly one sub-algebra's expression, so a single
 * Free program can mix operations from all of them.
 */
trait PPExpr[A]

object PPExpr {

  /**
   * Maps by using the wrapped algebra's own Functor and rewrapping the result in the same term, so
   * the tag never changes. PPExpr is not sealed, so the compiler will not flag a missing case. A
   * term type added without a case here fails with a MatchError at run time.
   */
  implicit lazy val PPExprFunctor: Functor[PPExpr] = new Functor[PPExpr] {
    override def map[A, B](a: PPExpr[A])(f: A => B): PPExpr[B] = {
      a match {
        case PluginTerm(t)         => PluginTerm(Functor[PluginExpr] map (t)(f))
        case VendorTerm(t)         => VendorTerm(Functor[VendorExpr] map (t)(f))
        case DataCollectionTerm(t) => DataCollectionTerm(Functor[DataCollectionExpr] map (t)(f))
        case CountryTerm(t)        => CountryTerm(Functor[CountryExpr] map (t)(f))
        case UserTerm(t)           => UserTerm(Functor[UserExpr] map (t)(f))
        case ApplicationTerm(t)    => ApplicationTerm(Functor[ApplicationExpr] map (t)(f))
        case FileTerm(t)           => FileTerm(Functor[FileExpr] map (t)(f))
        case HamletTerm(t)         => HamletTerm(Functor[HamletExpr] map (t)(f))
        case ScheduledJobTerm(t)   => ScheduledJobTerm(Functor[ScheduledJobExpr] map (t)(f))
      }
    }
  }

  import Free._

  // These implicit Injections allow us to use the smart constructors in the *Expr objects to
  // create instances of (say) Free[PluginExpr, A] and use them as if they were Free[PPExpr, A].

  implicit lazy val PluginExprInjPPExpr: Injection[PluginExpr, PPExpr] = new Injection[PluginExpr, PPExpr] {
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

  def createPlugin(f: Long => Plugin) = PluginExpr.createPlugin(f)
  def updatePlugin(o: Plugin, n: Plugin) = PluginExpr.updatePlugin(o, n)
  def deletePlugin(p: Plugin) = PluginExpr.deletePlugin(p)
  def addReview(p: Plugin, f: String => Review) = PluginExpr.addReview(p, f)
  def deleteReview(p: Plugin, r: Review) = PluginExpr.deleteReview(p, r)

  def updateBanner(p: Plugin, b: Option[PluginBanner]) = PluginExpr.updateBanner(p, b)
  def updateLogo(p: Plugin, b: Option[Image]) = PluginExpr.updateLogo(p, b)
  def updateIcon(p: Plugin, b: Option[Image]) = PluginExpr.updateIcon(p, b)

  def findPluginById(id: Long) = PluginExpr.findPluginById(id)
  def findPluginByKey(key: String) = PluginExpr.findPluginByKey(key)
  /**
   * Bounds default to None here, whereas findPluginSummaries defaults to QueryBounds.default.
   * Callers switching between the two should pass bounds explicitly.
   */
  def findPlugins(q: PluginQuery, bounds: Option[QueryBounds] = None) = PluginExpr.findPlugins(q, bounds)
  def findPluginSummaries(q: PluginQuery, bounds: QueryBounds = QueryBounds.default) =
    PluginExpr.findPluginSummaries(q, bounds)
  def findAllPlugins(q: PluginQuery) = PluginExpr.findAllPlugins(q)
  def findPluginsByName(sub: String) = PluginExpr.findPluginsByName(sub)
  def findRecentlyUpdatedPluginListings(bounds: QueryBounds = QueryBounds.default) =
    PluginExpr.findRecentlyUpdatedPluginListings(bounds)
  /**
   * These are vals, so each is built once when this object initializes and the same value is
   * shared by every caller.
   */
  val findRecentReviews = PluginExpr.findRecentReviews
  val findPluginsWithSubmittedMarketplaceVersions = PluginExpr.findPluginsWithSubmittedMarketplaceVersions
  def findLegacyMapping(vid: Long) = PluginExpr.findLegacyMapping(vid)

  def findReviewsBy(uid: Long) = PluginExpr.findReviewsBy(uid)
  /**
   * The vendor lookup must run first because the plugin query filters on the bound vendor's _id.
   * The result is that vendor's plugins only.
   */
  def findPluginByVendorUser(u: User) =
    for {
      v <- findVendorsForUserId(u._id)
      p <- findAllPlugins(PluginQuery(vendorId = some(v._id)))
    } yield p

  /**
   * Every request detail is optional and defaults to None, so callers pass by name only what they
   * have.
   */
  def recordDownload(plugin: Plugin, version: PluginVersion,
    ipAddr: Option[String] = None, referrer: Option[String] = None,
    userAgent: Option[String] = None, from: Option[String] = None,
    client: Option[ClientContext] = None,
    spamHausResult: Option[SpamHausReturnCode] = None) =
    PluginExpr.recordDownload(plugin, version, ipAddr, referrer, userAgent,
      from, client, spamHausResult)

  def createVendor(f: Long => Vendor) = VendorExpr.createVendor(f)
  def updateVendor(o: Vendor, f: Vendor => Vendor) = VendorExpr.updateVendor(o, f)
  def deleteVendor(v: Vendor) = VendorExpr.deleteVendor(v)
  def findVendorById(vid: Long) = VendorExpr.findVendorById(vid)
  /**
   * Curried: the query has a default, but the bounds argument list must always be supplied, e.g.
   * findAllVendors()(None).
   */
  def findAllVendors(q: VendorQuery = VendorQuery())(b: Option[QueryBounds]) = VendorExpr.findAllVendors(q)(b)
  def findVendorsForUserId(uid: Long) = VendorExpr.findVendorsForUserId(uid)
  def findVendorByName(n: String) = VendorExpr.findVendorByName(n)
  def addVendorContact(v: Vendor, c: User) = VendorExpr.addVendorContact(v, c)

  def recordAuditEvent(event: PluginAuditEvent) = DataCollectionExpr.recordAuditEvent(event)

  val findAllCountries = CountryExpr.findAllCountries
  def findCountryById(id: Long) = CountryExpr.findCountryById(id)

  def createUser(f: Long => User) = UserExpr.createUser(f)
  def updateUser(o: User, f: User => User) = UserExpr.updateUser(o, f)
  def findUserById(id: Long) = UserExpr.findUserById(id)
  def findAllUsers(q: UserQuery, b: QueryBounds) = UserExpr.findAllUsers(q, b)
  def findUserByName(username: String) = UserExpr.findUserByName(username)
  def findUsersWithIds(ids: List[Long]) = UserExpr.findUsersWithIds(ids)

  def createApplication(f: Long => Application) = ApplicationExpr.createApplication(f)
  def updateApplication(o: Application, n: Application) = ApplicationExpr.updateApplication(o, n)
  def deleteApplication(a: Application) = ApplicationExpr.deleteApplication(a)
  def addApplicationVersion(a: Application, v: ApplicationVersion) =
    ApplicationExpr.addApplicationVersion(a, v)
  def deleteApplicationVersion(a: Application, v: ApplicationVersion) =
    ApplicationExpr.deleteApplicationVersion(a, v)
  def findApplicationById(id: Long) = ApplicationExpr.findApplicationById(id)
  def findApplicationByKey(key: String) = ApplicationExpr.findApplicationByKey(key)
  def findApplicationByName(n: String) = ApplicationExpr.findApplicationByName(n)
  def findApplicationSummaryByKey(key: String) = ApplicationExpr.findApplicationSummaryByKey(key)
  val findAllApplications = ApplicationExpr.findAllApplications
  def findApplicationsWithStatus(s: ApplicationStatus) = ApplicationExpr.findApplicationsWithStatus(s)
  def findApplicationsWithIds(ids: List[Long]) = ApplicationExpr.findApplicationsWithIds(ids)

  /**
   * The callback receives an Option and must handle None itself. Its IO result type A becomes the
   * result type of the expression.
   */
  def serveFile[A](fileName: String)(f: Option[StoredFile] => IO[A]) = FileExpr.serveFile(fileName)(f)
  def storeFile(fileName: String, contentType: String, is: InputStream) =
    FileExpr.storeFile(fileName, contentType, is)
  def deleteFile(fileName: String) = FileExpr.deleteFile(fileName)

  def findScheduledJob(id: String) = ScheduledJobExpr.findScheduledJob(id)
  def reserveScheduledJob(id: String, node: String, time: DateTime, period: Duration) =
    ScheduledJobExpr.reserveScheduledJob(id, node, time, period)
}
