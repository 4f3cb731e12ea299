/*
 * Serves the REST API's resources, grouped by area: applications, statistics, vendors, users,
 * reference values, notification settings and a proxy to a configured service. Each area names its
 * route patterns, and its Get, Put, Post and Delete objects each build a RestRoot over a context
 * whose type-class instances supply the stores, binding each route to a handler that runs in
 * request.M. Handlers are written against an abstract M with capability type classes, so each is a
 * for-comprehension that stops at the first step that passes or halts. Store calls a handler
 * cannot reach through those classes are handed in as functions. Most results are JSON strings
 * written with the shared `formats`.
 */
package com.atlassian.marketplace.http.rest.resources

import java.net.HttpURLConnection
import java.util.Date

import com.atlassian.marketplace._
import com.atlassian.marketplace.auth.{Authentication, AuthenticationSupport}
import com.atlassian.marketplace.expr.QueryBounds
import com.atlassian.marketplace.external.ServiceError
import com.atlassian.marketplace.external.greenzone.{DateSort, GreenzoneSales, PluginSale, SaleQuery, SQOrdering}
import com.atlassian.marketplace.http._
import com.atlassian.marketplace.http.Web.{toOptionWebOps, toWebOptionOps}
import com.atlassian.marketplace.http.rest.representations._
import com.atlassian.marketplace.http.rest.representations.LinkFactory.{pageLinks, rest}
import com.atlassian.marketplace.http.rest.representations.RepresentationFactory._
import com.atlassian.marketplace.model._
import com.atlassian.marketplace.model.stats.{AggregateDownloadTally, AggregateDownloadTallyPeriod, AggregateDownloadTallyStore,
  AggregatePluginStatsStore, DownloadTallyStore}
import com.atlassian.marketplace.search.Search
import bigtop.routes.core._
import bigtop.routes.scalatra.Site
import net.liftweb.json.{Extraction, Formats, JField, JObject, NoTypeHints, Serialization, Serializer}
import org.joda.time.{DateTime, Interval}
import scalaz.{Monad, Validation}
import scalaz.Scalaz._
import scalaz.effect.{IO, MonadIO}
import scalaz.effect.kleisliEffect._

/**
 * The REST resources RestServlet mounts under /rest/1.0 beside Categories and Uploads. A missing key passes (404);
 * a write needs an account (401) that the model lets edit what it writes (403), and a body it can read (400).
 */
object Resources {
  /**
   * Re-exports the Plugins resources, so they can be reached as Resources.Plugins beside the areas
   * declared here.
   */
  val Plugins = com.atlassian.marketplace.http.rest.resources.Plugins

  /** Writes maps keyed by ids too, with the keys as strings. */
  private object IdKeys extends Serializer[Map[Any, Any]] {
    /**
     * Never matches, so reading such maps is left to the other formats; this serializer only
     * writes.
     */
    def deserialize(implicit f: Formats) = PartialFunction.empty
    /**
     * Matches only maps with at least one key that is not a String, so all-String maps keep the
     * library's own handling and an empty map never matches. Map(7L -> "x") is written as
     * {"7":"x"}. Values are decomposed with the same formats, so URLs and dates inside still use
     * their serializers.
     */
    def serialize(implicit f: Formats) = { case m: Map[_, _] if m.keys.exists(!_.isInstanceOf[String]) =>
      JObject(m.toList.map { case (k, v) => JField(k.toString, Extraction.decompose(v)(f)) }) }
  }
  /**
   * Used implicitly by json, so every value written here gets URL, local-date and id-keyed map
   * handling.
   */
  private implicit val formats = Serialization.formats(NoTypeHints) + new UrlSjsonSerializer + new LocalDateJsonSerializer + IdKeys
  private def json(a: AnyRef): String = Serialization.write(a)

  object Applications {
    val applications = "applications"
    /**
     * The routes are /applications, /applications/{key} and /applications/{key}/{build number}.
     */
    val all = applications :/: end
    val byKey = applications :/: StringArg :/: end
    val version = applications :/: StringArg :/: Args.ApplicationBuildNumber :/: end

    /** A version as PUT: `status` is published or unpublished, `releaseDate` a date (today when absent). */
    case class VersionBody(version: String, status: String, releaseDate: Option[String]) extends Representation

    object Get {
      def apply[C: ApplicationStore: ApplicationPluginsStore: Authentication: AuthenticationSupport: ConnectionManager](context: C) =
        new RestRoot(context) {
          all >> { run { getAll[request.M] } }
          byKey >> { (k: String) => run { getApp[request.M](k) } }
          version >> { (k: String, bn: Application.BuildNumber) => run { getVersion[request.M](k, bn) } }
        }

      /**
       * Only published applications are listed, ordered by `order`; sequence keeps that order
       * while building each summary in M.
       */
      def getAll[M[+_]: Monad: MApplication: MApplicationPlugins]: M[String] = for {
        apps <- MApplication.findAllApplicationsWithStatus[M](ApplicationPublished)
        reps <- apps.toList.sortBy(_.order).map(_.summaryRepresentationM[M]).sequence
      } yield ApplicationSummaryCollectionRep(List(Link(all, "self")), reps).asJson

      /** The versions are those `build-number` or `build-number-after` select, the last `limit-versions` of them. */
      def getApp[M[+_]: Monad: Web: MAuth: MApplication: MApplicationPlugins](key: String): M[String] = for {
        // An optional account, so anonymous callers get the application too; the account only
        // shapes the representation.
        a <- MAuth.authAccount[M]
        app <- MApplication.findApplicationByKey[M](key).orPass
        bn <- Web.firstLongRqParam[M]("build-number")
        after <- Web.firstLongRqParam[M]("build-number-after")
        limit <- Web.firstLongRqParam[M]("limit-versions")
        // `build-number-after` wins when both are given, and `build-number` is then ignored. With
        // builds 100, 200 and 300 and only build-number=200, vs holds just 200; with neither
        // parameter it holds all three, and limit-versions=2 then keeps 200 and 300. A limit of
        // zero or below leaves no versions.
        vs = after.cata(n => app.versionsAfter(Application.BuildNumber(n)), app.versions.filter(v => bn.forall(_ == v.buildNumber)))
        // Only a copy carries the narrowed versions; the stored application is left as it was.
        rep <- app.copy(versions = limit.cata(n => vs.takeRight(n.toInt), vs)).representationM[M](a)
      } yield rep.asJson

      def getVersion[M[+_]: Monad: Web: MAuth: MApplication](key: String, bn: Application.BuildNumber): M[String] = for {
        a <- MAuth.authAccount[M]
        app <- MApplication.findApplicationByKey[M](key).orPass
        // An unpublished version is shown only to admins; for anyone else, anonymous callers
        // included, it passes as though it were missing.
        v <- app.version(bn).filter(v => v.status === ApplicationVersionPublished || a.exists(_.isAdmin)).orPass[M]
      } yield (app, v).summaryRepresentation.asJson
    }

    object Put {
      def apply[C: ApplicationStore: ApplicationPluginsStore: Authentication: AuthenticationSupport: ConnectionManager:
          PluginStore: Search](context: C) =
        new RestRoot(context) {
          version >> { (k: String, bn: Application.BuildNumber) => run { putVersion[request.M](k, bn, bodyOf(kernel)) } }
        }

      /** Admins only; a published version marks the plugins compatible as the admin pages do. */
      def putVersion[M[+_]: Monad: Web: MAuth: MApplication: MApplicationPlugins: MPlugin: MSearch](key: String,
          bn: Application.BuildNumber, body: String): M[String] = for {
        // The account check and the admin check come before the lookup, so a non-admin gets 403
        // even for a key that does not exist.
        a <- accountOrHaltUnauthorized[M]
        _ <- allowed[M](a.isAdmin)
        app <- MApplication.findApplicationByKey[M](key).orPass
        // The body is read only once the application is known, and a body that does not parse ends
        // the request there.
        b <- parse[M, VersionBody](body)
        status <- ApplicationVersionStatus.parse(b.status).cata(_.point[M], badRequest[M]("unknown status " + b.status))
        // An absent releaseDate takes the time the request is handled; one that is present but
        // does not parse is a bad request that names the value.
        date <- b.releaseDate.cata(s => parseDate(s).cata(_.toDate.point[M], badRequest[M]("invalid releaseDate " + s)),
          new Date().point[M])
        // The build number comes from the path, not the body, and the modification records the
        // date with the admin's user id.
        _ <- Application.addOrReplaceVersionAndMarkPluginsCompatibleM[M](app,
          ApplicationVersion(bn, b.version, Modification(date, a.user._id), status))
      } yield ""
    }

    object Delete {
      def apply[C: ApplicationStore: Authentication: AuthenticationSupport: ConnectionManager](context: C) =
        new RestRoot(context) {
          byKey >> { (k: String) => run { deleteApp[request.M](k) } }
          version >> { (k: String, bn: Application.BuildNumber) => run { deleteVersion[request.M](k, bn) } }
        }

      def deleteApp[M[+_]: Monad: Web: MAuth: MApplication](key: String): M[String] = for {
        a <- accountOrHaltUnauthorized[M]
        _ <- allowed[M](a.isAdmin)
        // A key that removes nothing passes, like any other missing key.
        _ <- MApplication.removeApplicationByKey[M](key).orPass
      } yield ""

      def deleteVersion[M[+_]: Monad: Web: MAuth: MApplication](key: String, bn: Application.BuildNumber): M[String] = for {
        a <- accountOrHaltUnauthorized[M]
        _ <- allowed[M](a.isAdmin)
        app <- MApplication.findApplicationByKey[M](key).orPass
        // Makes a missing build number pass instead of writing back an unchanged application.
        _ <- app.version(bn).orPass[M]
        // Writes the application back without the version whose build number matches, keeping all
        // the others in order.
        _ <- MApplication.updateApplication[M](app, app.copy(versions = app.versions.filter(_.buildNumber /== bn)))
      } yield ""
    }
  }

  object Statistics {
    val statistics = "statistics"
    val root = statistics :/: end
    val downloads = statistics :/: "downloads" :/: end
    val plugins = statistics :/: "plugins" :/: end
    val searches = statistics :/: "searches" :/: end

    object Get {
      def apply[C: AggregateDownloadTallyStore: AggregatePluginStatsStore: Authentication: AuthenticationSupport:
          ConnectionManager: SearchHistoryStore](context: C) =
        new RestRoot(context) {
          // A fixed index of the statistics routes, written straight to JSON without running in
          // the request monad.
          root >> { json(Map("links" -> List(Link(root, "self"), Link(downloads, "downloads"), Link(plugins, "plugins"),
            Link(searches, "searches")))) }
          // The store lookup is handed in as a function, so getDownloads needs only Web from M.
          downloads >> { run { getDownloads[request.M](i => AggregateDownloadTally.find[C](i)) } }
          // Collects every stored month and maps each, and each application count within it, into
          // its representation.
          plugins >> { run { collectK(AggregatePluginStatsStore[C].findAll) map { ss =>
            json(AggregatePluginStatsCollectionRep(List(Link(plugins, "self")), ss.toList.map(s => AggregatePluginStatsRep(s.month,
              s.versions, s.plugins, s.applications.mapValues(c => ApplicationCountRep(c.versions, c.plugins)),
              PluginsAddedCountRep(s.pluginsAdded.versions, s.pluginsAdded.plugins,
                s.pluginsAdded.applications.mapValues(c => ApplicationCountRep(c.versions, c.plugins))))))) } } }
          searches >> { run { getSearches[request.M] } }
        }

      /** The weekly and monthly tallies of the last year, or of `months` months. */
      def getDownloads[M[+_]: Monad: Web](find: Interval => M[AggregateDownloadTallyPeriod]): M[String] = for {
        months <- Web.firstLongRqParam[M]("months")
        // With no `months` the window covers the last 12 months; months=3 covers from three months
        // before now up to now.
        p <- find(new Interval(DateTime.now.minusMonths(months.cata(_.toInt, 12)), DateTime.now))
      } yield {
        def period(ts: Seq[AggregateDownloadTally]) = ts.map(t => AggregatePeriodDownloadTallyRep(t.totalCount, t.startDate,
          t.applications.mapValues(AggregateVersionDownloadTallyRep(_))))
        // The total sums only the monthly tallies, so monthly totals of 10 and 20 report 30, and
        // the weekly tallies are not counted again.
        AggregateDownloadTallyRep(p.monthlyCounts.map(_.totalCount).sum, period(p.weeklyCounts), period(p.monthlyCounts)).asJson
      }

      /** The most searched queries, starting with `prefix` when given. */
      def getSearches[M[+_]: Monad: Web: MSearchHistory]: M[String] = for {
        prefix <- Web.firstRqParam[M]("prefix")
        b <- Web.getBounds[M]
        // prefix is optional, and the request's bounds page the result.
        ss <- MSearchHistory.findPopularSearches[M](prefix, b)
      } yield SearchStatCollectionRep(ss.xs.toList.map(s => SearchStatRep(s.query, s.count))).asJson
    }
  }

  object Vendors {
    val vendors = "vendors"
    val all = vendors :/: end
    val byId = vendors :/: Args.VendorId :/: end
    /**
     * The routes are /vendors, /vendors/{id} and /vendors/{id}/sales.
     */
    val sales = vendors :/: Args.VendorId :/: "sales" :/: end

    /**
     * A sales lookup that can fail with a ServiceError; getSales takes it as a function, so it is
     * not tied to GreenzoneSales.
     */
    type Sales[M[+_]] = (SaleQuery, QueryBounds) => M[Validation[ServiceError, Cursor[PluginSale]]]

    object Get {
      def apply[C: Authentication: AuthenticationSupport: ConfigManager: ConnectionManager: GreenzoneSales: UserStore:
          VendorStore](context: C) =
        new RestRoot(context) {
          all >> { run { getAll[request.M] } }
          byId >> { (id: Vendor.Id) => run { getVendor[request.M](id) } }
          sales >> { (id: Vendor.Id) => run { getSales[request.M](id, (q, b) => GreenzoneSales[C].findSales(q, b)) } }
        }

      /** Paged; `q` searches the names. */
      def getAll[M[+_]: Monad: Web: MAuth: MVendor]: M[String] = for {
        // An optional account: the listing is public, and the account only changes each summary.
        a <- MAuth.authAccount[M]
        q <- Web.firstRqParam[M]("q")
        b <- Web.getBounds[M]
        vs <- MVendor.findAllVendors[M](VendorQuery(search = q), some(b))
      } yield VendorSummaryCollectionRep(pageLinks(all, Page(vs, b)), vs.xs.map(_.summaryRepresentation(a))).asJson

      def getVendor[M[+_]: Monad: Web: MAuth: MConfig: MUser: MVendor](id: Vendor.Id): M[String] = for {
        a <- MAuth.authAccount[M]
        v <- MVendor.findVendor[M](id).orPass
        rep <- v.representationM[M](a)
      } yield rep.asJson

      /**
       * The vendor's sales, newest first, to those who may edit the vendor; paged, from `start-date` to `end-date`,
       * matching the `text` when given.
       */
      def getSales[M[+_]: Monad: Web: MAuth: MVendor](id: Vendor.Id, find: Sales[M]): M[String] = for {
        // The order of the checks gives 401 without an account, then a pass for an unknown vendor,
        // then 403 when the account may not edit that vendor.
        a <- accountOrHaltUnauthorized[M]
        v <- MVendor.findVendor[M](id).orPass
        _ <- allowed[M](User.canEditVendor(a, v))
        // All of the request's first parameter values, as a map by name.
        ps <- Web.firstRqParams[M]
        b <- Web.getBounds[M]
        // The query selects sales by the vendor's name, not its id; the dates come from the
        // parameters, and the text is optional.
        r <- find(SaleQuery(v.name, parseDateParam("start-date", ps), parseDateParam("end-date", ps), ps.get("text"),
          order = SQOrdering(DateSort, false)), b)
        // A failing sales service ends the request with 502 and the error's text as the body.
        ss <- r.fold(e => Web[M].finishWith(502, Nil, some(e.toString)), _.point[M])
      } yield SaleCollectionRep(pageLinks(rest(vendors, id.toString, "sales"), Page(ss, b)), ss.xs.toList.map(s =>
        SaleRep(s.invoice, s.date, s.licenseId, s.pluginName, s.organisationName, SaleContactRep(s.techContact.email,
          s.techContact.name), s.billContact.map(c => SaleContactRep(c.email, c.name)), s.country, s.licenseSize,
          s.licenseType, s.saleType, s.purchasePrice, s.vendorAmount, s.expertName, s.startDate, s.endDate))).asJson
    }

    object Delete {
      def apply[C: Authentication: AuthenticationSupport: ConnectionManager: VendorStore](context: C) =
        new RestRoot(context) {
          // The removal is handed in as an M action, so it runs only when deleteVendor sequences
          // it, after the checks.
          byId >> { (id: Vendor.Id) => run { deleteVendor[request.M](id, VendorStore[C].remove(id).mapK(_.run)) } }
        }

      def deleteVendor[M[+_]: Monad: Web: MAuth: MVendor](id: Vendor.Id, remove: M[Option[Boolean]]): M[String] = for {
        a <- accountOrHaltUnauthorized[M]
        v <- MVendor.findVendor[M](id).orPass
        _ <- allowed[M](User.canEditVendor(a, v))
        // The removal's result is ignored, so the answer is empty whether or not anything was
        // removed.
        _ <- remove
      } yield ""
    }
  }

  object Users {
    val users = "users"
    val all = users :/: end
    val byId = users :/: Args.UserId :/: end

    object Get {
      def apply[C: ApplicationStore: ApplicationPluginsStore: Authentication: AuthenticationSupport: ConfigManager:
          ConnectionManager: DownloadTallyStore: PluginStore: UserStore: VendorStore](context: C) =
        new RestRoot(context) {
          // The store's findAll is passed in, so getAll needs only Web and MAuth from M.
          all >> { run { getAll[request.M]((q, b) => UserStore[C].findAll(q, b)) } }
          byId >> { (id: User.Id) => run { getUser[request.M](id) } }
        }

      /** Admins only; paged, `q` searches the names. */
      def getAll[M[+_]: Monad: Web: MAuth](find: (UserQuery, QueryBounds) => M[Cursor[User]]): M[String] = for {
        a <- accountOrHaltUnauthorized[M]
        // Listing users needs an admin; a signed-in non-admin gets 403.
        _ <- allowed[M](a.isAdmin)
        q <- Web.firstRqParam[M]("q")
        b <- Web.getBounds[M]
        us <- find(UserQuery(search = q), b)
      } yield UserCollectionSummaryRep(pageLinks(all, Page(us, b)), us.xs.map(_.summaryRepresentation(some(a)))).asJson

      def getUser[M[+_]: Monad: Web: MAuth: MApplication: MApplicationPlugins: MConfig: MDownloadTally: MPlugin: MUser:
          MVendor](id: User.Id): M[String] = for {
        // An optional account, so a profile can be read anonymously; the representation depends on
        // who asks.
        a <- MAuth.authAccount[M]
        u <- MUser.findUser[M](id).orPass
        rep <- u.representationM[M].apply(a)
      } yield rep.asJson
    }
  }

  object Reference {
    val reference = "reference"
    val root = reference :/: end
    val byName = reference :/: StringArg :/: end

    /** The values the API's fields take: licenses and the statuses of applications and their versions. */
    lazy val collections: Map[String, String] = {
      // Pairs a name with its values written as a collection that links to itself at
      // /reference/{name}.
      def statuses[T](name: String, ss: Seq[KeyValueRep[T]]) =
        name -> KeyValueCollectionRep(List(Link(rest(reference, name), "self")), ss).asJson
      // Licenses are listed in order of id.
      Map(statuses("application-statuses", ApplicationStatus.settableValues.map(_.representation)),
        statuses("application-version-statuses", ApplicationVersionStatus.settableValues.map(_.representation)),
        "licenses" -> json(Map("links" -> List(Link(rest(reference, "licenses"), "self")),
          "licenses" -> License.values.toList.sortBy(_.id).map(_.representation))))
    }

    object Get {
      /**
       * A plain Site, since the reference values need no stores, authentication or context.
       */
      def apply() = new Site {
        val contextPath = Nil
        val servletPath = apiVersion
        // The self link comes first, then one link for each collection, sorted by name.
        root >> { json(Map("links" -> (Link(root, "self") :: collections.keys.toList.sorted.map(k => Link(rest(reference, k), k))))) }
        // An unknown name passes to the next route instead of answering here.
        byName >> { (n: String) => collections.getOrElse(n, org.scalatra.pass()) }
      }
    }
  }

  object NotificationSettings {
    val notifications = "notifications"
    val root = notifications :/: end
    val byPlugin = notifications :/: StringArg :/: end

    /** Creates a setting for the user from its id. */
    type Create[M[+_]] = (Long => NotificationSetting) => M[NotificationSetting]

    /**
     * The self link points at this plugin's notification route and is followed by the plugin's
     * links without the first; `watching` is the state being reported.
     */
    private def rep(p: Plugin, watching: Boolean) =
      PluginNotificationRep(List(Link(rest(notifications, p.pluginKey), "self")) ++ LinkFactory.pluginLinks(p.pluginKey).tail,
        p._id, watching)

    /** The account's setting for the plugin. */
    private def setting[M[+_]: Monad: Web: MAuth: MNotificationSetting: MPlugin](key: String) = for {
      // Halts without an account, passes for an unknown plugin, then finds the account's setting
      // for that key, which may be absent.
      a <- accountOrHaltUnauthorized[M]
      p <- MPlugin.findPluginByKey[M](key).orPass
      s <- MNotificationSetting.findNotificationSettingByUserAndPluginKey[M](key, a.user._id)
    } yield (a, p, s)

    object Get {
      def apply[C: Authentication: AuthenticationSupport: ConnectionManager: NotificationSettingsStore: PluginStore](context: C) =
        new RestRoot(context) {
          // The store's stream of the user's settings is passed in as a function.
          root >> { run { getAll[request.M](u => NotificationSettingsStore[C].findByUser(u).mapK(_.toStream)) } }
          byPlugin >> { (k: String) => run { getSetting[request.M](k) } }
        }

      /** The plugins the account watches. */
      def getAll[M[+_]: Monad: Web: MAuth: MPlugin](find: User.Id => M[Stream[NotificationSetting]]): M[String] = for {
        a <- accountOrHaltUnauthorized[M]
        ss <- find(a.user._id)
        // Keeps only WatchPlugin settings and looks up each plugin by key; plugins no longer found
        // are dropped by the flatten that follows.
        ps <- ss.toList.collect { case NotificationSetting(_, _, WatchPlugin(k)) => k }.traverse(MPlugin.findPluginByKey[M](_))
      } yield json(Map("links" -> List(Link(root, "self")), "notifications" -> ps.flatten.map(rep(_, true))))

      /** Whether the account watches the plugin. */
      def getSetting[M[+_]: Monad: Web: MAuth: MNotificationSetting: MPlugin](key: String): M[String] =
        // Reports watching exactly when a setting exists.
        setting[M](key) map { case (_, p, s) => rep(p, s.isDefined).asJson }
    }

    object Post {
      def apply[C: Authentication: AuthenticationSupport: ConnectionManager: NotificationSettingsStore: PluginStore](context: C) =
        new RestRoot(context) {
          byPlugin >> { (k: String) => run { watch[request.M](k, NotificationSettingsStore[C].create(_)) } }
        }

      def watch[M[+_]: Monad: Web: MAuth: MNotificationSetting: MPlugin](key: String, create: Create[M]): M[String] =
        setting[M](key) >>= { case (a, p, s) =>
          // Watching again leaves an existing setting as it is, so only the first call creates
          // one. Create supplies the new id to the function, which builds the setting for this
          // user and key. Either way the answer reports watching.
          s.cata(_.point[M], create(id => NotificationSetting(NotificationSetting.Id(id), a.user._id, WatchPlugin(key)))) >| rep(p, true).asJson
        }
    }

    object Delete {
      def apply[C: Authentication: AuthenticationSupport: ConnectionManager: NotificationSettingsStore: PluginStore](context: C) =
        new RestRoot(context) {
          byPlugin >> { (k: String) => run { unwatch[request.M](k, id => NotificationSettingsStore[C].remove(id).mapK(_.run)) } }
        }

      def unwatch[M[+_]: Monad: Web: MAuth: MNotificationSetting: MPlugin](key: String,
          remove: NotificationSetting.Id => M[Option[Boolean]]): M[String] =
        // Removes the setting only when one exists, so unwatching twice is harmless; the answer
        // reports not watching either way.
        setting[M](key) >>= { case (_, p, s) => s.map(x => remove(x._id)).sequence >| rep(p, false).asJson }
    }
  }

  /** Forwards to the configured mac (macBaseUri), with the parameters and the body in its content type, and answers what it answers. */
  object MacProxy {
    val mac = "mac"
    val root = mac :/: end
    /**
     * The routes are /mac and /mac/{path}.
     */
    val byPath = mac :/: StringArg :/: end

    def forward[M[+_]: MonadIO: Web: MAuth: MConfig](method: String, path: Option[String], body: String): M[String] = for {
      // Any signed-in account may forward; no further permission is checked.
      _ <- accountOrHaltUnauthorized[M]
      base <- MConfig.configMacBaseUri[M]
      ct <- Web.rqHeader[M]("Content-Type")
      ps <- Web.rqParams[M]
      // The HTTP exchange is wrapped in IO, so it takes place only when M runs the lifted action.
      r <- MonadIO[M].liftIO(IO {
        // Every value of every parameter is sent, each key and value encoded, so a=1 and a=2
        // become a=1&a=2.
        val q = ps.toList.flatMap { case (k, vs) => vs.map(v => urlEncode(k) + "=" + urlEncode(v)) }
        // The base loses a trailing slash before the encoded path is appended, and the query
        // string is added only when there are parameters.
        val c = new java.net.URL(AbsoluteURI.removeTrailingSlash(base.shows) + path.cata("/" + urlEncode(_), "") +
          (if (q.isEmpty) "" else q.mkString("?", "&", ""))).openConnection.asInstanceOf[HttpURLConnection]
        c.setRequestMethod(method)
        try {
          // Only POST sends a body, as UTF-8, with the request's Content-Type copied over when it
          // has one; the stream is closed even if the write fails.
          if (method === "POST") { c.setDoOutput(true); ct.foreach(c.setRequestProperty("Content-Type", _)); val out = c.getOutputStream; try out.write(body.getBytes("UTF-8")) finally out.close() }
          // This sends the request and blocks until the status arrives.
          val code = c.getResponseCode
          // An error status has an error stream, and getInputStream throws on such statuses, so
          // the error stream is read first and the input stream only when there is none.
          val in = Option(c.getErrorStream) getOrElse c.getInputStream
          // Returns the status with the whole body read as UTF-8, closing the stream even if
          // reading fails.
          try { (code, scala.io.Source.fromInputStream(in, "UTF-8").mkString) } finally in.close()
        } finally c.disconnect()
      })
      // Any status outside 200 to 299 ends the request with that status and the service's body. A
      // 404 is answered as 404, while a 204 returns its empty body as a success.
      _ <- if (r._1 / 100 == 2) ().point[M] else Web[M].finishWith(r._1, Nil, some(r._2))
    } yield r._2

    object Get {
      def apply[C: Authentication: AuthenticationSupport: ConfigManager: ConnectionManager](context: C) =
        new RestRoot(context) {
          root >> { run { forward[request.M]("GET", none, "") } }
          byPath >> { (p: String) => run { forward[request.M]("GET", some(p), "") } }
        }
    }

    object Post {
      def apply[C: Authentication: AuthenticationSupport: ConfigManager: ConnectionManager](context: C) =
        new RestRoot(context) {
          // A POST forwards the raw request body; the GET routes send none.
          root >> { run { forward[request.M]("POST", none, bodyOf(kernel)) } }
          byPath >> { (p: String) => run { forward[request.M]("POST", some(p), bodyOf(kernel)) } }
        }
    }
  }
}
