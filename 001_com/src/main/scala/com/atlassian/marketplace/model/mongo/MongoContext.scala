/*
 * Builds a Mongo-backed context and exposes every store type class of the model as an implicit
 * instance over it. baseInit opens the database and the file interpreter, initDaosAndEvals builds
 * the DAOs and the expression interpreters and seeds categories, and init adds a daemon timer and
 * schedules two map-reduce jobs on it. Each store method is a Kleisli that reads the context and
 * hands a Free program to the matching interpreter in context.eval, or queries a DAO or collection
 * directly. withMongoContext pairs init with destroy, so the timer is cancelled and the database
 * closed when the caller's action ends.
 */
package com.atlassian.marketplace.model.mongo

import java.util.Timer

import com.atlassian.marketplace.{OptionIO, StreamIO}
import com.atlassian.marketplace.auth.RememberMe
import com.atlassian.marketplace.expr._
import com.atlassian.marketplace.external.hamlet.HamletContext
import com.atlassian.marketplace.files.{FileStore, StoredFile}
import com.atlassian.marketplace.model._
import com.atlassian.marketplace.model.stats._
import com.atlassian.marketplace.model.mongo.QueryDSL._
import com.atlassian.marketplace.model.mongo.eval._
import com.atlassian.marketplace.model.mongo.eval.mapreduce.{forkMR, scheduleJob}
import com.mongodb.casbah.MongoDB
import com.mongodb.casbah.Imports._
import com.novus.salat.dao._
import org.scala_tools.time.Imports._
import scalaz.{Free, Kleisli, OptionT, StreamT}
import scalaz.~>
import scalaz.Scalaz._
import scalaz.effect.IO

/**
 * Wraps a Mongo database together with the file store interpreter, DAOs, evaluators and timer used with it.
 */
case class MongoContext(db: MongoDB, gridfs: ({type l[a] = Free[FileExpr, a]})#l ~> IO, daos: Daos, eval: Evals, timer: Timer)

/**
 * Opens the database, its DAOs and interpreters, and the store instances over them. Opening for the
 * server also starts the background jobs on the context's timer; destroy stops them and closes.
 */
object MongoContext {
  /**
   * Order matters: Casbah is initialised before any database is created, and the file interpreter
   * needs the open database. The resulting pair is read positionally by init, with _1 as the
   * database and _2 as the file interpreter.
   */
  def baseInit(config: MongoConfig): IO[(MongoDB, FileExprEval)] = for {
    _ <- initCasbah
    db <- createDb(config)
    files <- FileExprEval(db)
  } yield (db, files)

  // This code defines no data migrations, so a database it can open never awaits one.
  def determineIfMigrationIsNeeded(db: MongoDB): IO[Boolean] = false.point[IO]

  /**
   * With a timer, the interpreters schedule the map-reduce jobs whose output they read.
   */
  def initDaosAndEvals(db: MongoDB, timer: Option[Timer]): IO[(Daos, Evals)] = for {
    // The DAOs are built before the interpreters because PluginExprEval takes the assembled Daos
    // value and the context keeps it for direct queries.
    downloads <- new DownloadsDao()(db)
    labels <- new MarketingLabelsDao()(db)
    plugins <- new PluginsDao()(db)
    pending <- new PendingHamsAddOnsDao()(db)
    daos = Daos(downloads, labels, PluginsDaos(plugins, pending))
    apps <- ApplicationExprEval(db)
    artifacts <- ArtifactSubmissionExprEval(db)
    // The category interpreter is built first so the seeding step just below can run through it.
    categories <- CategoryExprEval(db, timer)
    // The categories are the names in categories.txt, a name a line, created when the store holds none.
    names <- com.atlassian.marketplace.io.bracketInputStream(IO(getClass.getResourceAsStream("/categories.txt"))) { s =>
      // toList forces every line while the bracketed stream is still open; a lazy iterator would
      // be read after bracketInputStream closes the stream.
      IO(scala.io.Source.fromInputStream(s, "UTF-8").getLines.toList) }
    // The store is checked and seeded in one program; each name becomes a function from a new id
    // to a Category with an empty description and a fixed icon. For a three-line file on an empty
    // store this creates three categories; on a later start the list is Nil and nothing is
    // created.
    _ <- categories(CategoryExpr.findAllCategories[CategoryExpr]().isEmpty flatMap (empty => CategoryExpr.createCategoryG[CategoryExpr, List](
      if (empty) names.map(n => Category(_: Category.Id, n, "", icon = Image("", 0, 0, "png"))) else Nil)))
    countries <- CountryExprEval(db)
    vendors <- VendorExprEval(db)
    users <- UserExprEval(db)
    dataCollection <- DataCollectionExprEval(db, timer)
    // Plugin evaluation receives both the DAOs and the timer, the latter as Some only when opened
    // through init.
    pluginsEval <- PluginExprEval(db, daos, timer)
    marketingLabels <- MarketingLabelExprEval(db)
    notifications <- NotificationSettingExprEval(db)
    submissions <- PluginSubmissionExprEval(db)
    pendingEval <- PendingHamsAddOnExprEval(db)
    rememberMe <- RememberMeExprEval(db, timer)
    search <- SearchHistoryExprEval(db)
  } yield (daos, Evals(apps, artifacts, categories, countries, vendors, users, dataCollection, pluginsEval,
    marketingLabels, notifications, submissions, pendingEval, rememberMe, search))

  /**
   * Only this path creates a timer; the jobs are scheduled after the interpreters exist because
   * both read the DAOs from de._1.
   */
  def init(hamlet: HamletContext, config: MongoConfig): IO[MongoContext] = for {
    base <- baseInit(config)
    // The second Timer argument makes its thread a daemon, so a context that is never destroyed
    // does not keep the JVM alive.
    timer <- IO(new Timer("Mongo Task Timer", true))
    de <- initDaosAndEvals(base._1, some(timer))
    // The sales job is given durations of one minute and 24 hours; its Hamlet-dependent action is
    // supplied the Hamlet context here and wrapped by forkMR before scheduling.
    _ <- scheduleJob(base._1, timer, "PluginSalesJob", 1.minute, 24.hours)(forkMR(PluginSalesJob.run(base._1, de._1).run(hamlet)))
    // The cleanup job gets the database, the DAOs and the file interpreter, so it can remove
    // stored files as well as records.
    _ <- scheduleJob(base._1, timer, "ArtifactSubmissionCleanupJob", 1.minute, 1.hour)(
      forkMR(ArtifactSubmissionCleanupJob.run(base._1)(de._1)(base._2)))
  } yield MongoContext(base._1, base._2, de._1, de._2, timer)

  /**
   * The timer is cancelled before the database closes so no new scheduled run starts against a
   * closed connection; java.util.Timer.cancel does not interrupt a task already running.
   */
  def destroy(c: MongoContext): IO[Unit] = IO(c.timer.cancel()) >> closeDb(c.db)

  /**
   * IO.bracket runs destroy after f whether f returns or fails, so callers need not clean up
   * themselves.
   */
  def withMongoContext[A](hamlet: HamletContext, config: MongoConfig)(f: MongoContext => IO[A]): IO[A] =
    init(hamlet, config).bracket(destroy)(f)

  private type C = MongoContext
  /**
   * k, ko and ks lift a context-reading IO into a Kleisli over IO, OptionIO or StreamIO; ko wraps
   * the result in OptionT so a None short-circuits later steps.
   */
  private def k[A](f: C => IO[A]): Kleisli[IO, C, A] = Kleisli(f)
  private def ko[A](f: C => IO[Option[A]]): Kleisli[OptionIO, C, A] = Kleisli[OptionIO, C, A](c => OptionT(f(c)))
  /**
   * StreamT.fromStream yields the stream produced by one IO run, so the whole query result comes
   * from a single interpreter call.
   */
  private def ks[A](f: C => IO[Stream[A]]): Kleisli[StreamIO, C, A] = Kleisli[StreamIO, C, A](c => StreamT.fromStream(f(c)))
  // One plugin step whose answer, handed to ret, is the result.
  private def ret[A]: A => Free[PluginExpr, A] = Free.Return[PluginExpr, A](_)
  /**
   * Suspends one plugin command whose continuation already returns a Free, then runs it through
   * the plugin interpreter; p(FindRecentReviews(ret)) thus evaluates one command and yields its
   * answer.
   */
  private def p[A](e: PluginExpr[Free[PluginExpr, A]]): C => IO[A] = _.eval.plugins(Free.Suspend[PluginExpr, A](e))

  /**
   * Pins one driver connection to the caller between acquire and release; callers must pair each
   * requestStart with a requestDone.
   */
  implicit lazy val ConnectionManagerMongo: ConnectionManager[C] = new ConnectionManager[C] {
    def acquire(c: C) = IO(c.db.requestStart())
    def release(c: C) = IO(c.db.requestDone())
  }

  implicit lazy val RememberMeMongo: RememberMe[C] = new RememberMe[C] {
    import RememberMeExpr._
    // Runs any remember-me program through the context's remember-me interpreter.
    def r[A](e: Free[RememberMeExpr, A]) = k(_.eval.rememberMe(e))
    def validToken(u: String, t: String) = r(validateRememberMeToken[RememberMeExpr](u, t))
    def removeToken(u: String, t: String) = r(deleteRememberMeToken[RememberMeExpr](u, t))
    def removeAllTokens(u: String) = r(deleteRememberMeTokensFor[RememberMeExpr](u))
    def newToken(u: String) = r(createRememberMeToken[RememberMeExpr](u))
    // The program is an OptionT, so run exposes the inner Option and ko turns None into an empty
    // OptionIO.
    def replaceTokenIfValid(u: String, t: String) = ko(_.eval.rememberMe(RememberMeExpr.replaceTokenIfValid[RememberMeExpr](u, t).run))
  }

  implicit lazy val AggregatePluginStatsStoreMongoContext: AggregatePluginStatsStore[C] = new AggregatePluginStatsStore[C] {
    def findAll = ks(p(FindAggregatePluginStats(ret)))
  }

  implicit lazy val ArtifactSubmissionStoreMongo: ArtifactSubmissionStore[C] = new ArtifactSubmissionStore[C] {
    import ArtifactSubmissionExpr._
    // The id-to-submission function is re-wrapped as a lambda to pass it to the expression
    // builder; the interpreter picks the id.
    def create(f: java.lang.Long => ArtifactSubmission) = k(_.eval.artifactSubmissions(createArtifactSubmission[ArtifactSubmissionExpr](l => f(l))))
    def find(id: java.lang.Long) = ko(_.eval.artifactSubmissions(findArtifactSubmissionById[ArtifactSubmissionExpr](id).run))
    def delete(s: ArtifactSubmission) = k(_.eval.artifactSubmissions(deleteArtifactSubmission[ArtifactSubmissionExpr](s)))
  }

  implicit lazy val DownloadStoreMongoContext: DownloadStore[C] = new DownloadStore[C] {
    def recordDownload(plugin: Plugin, version: PluginVersion, ipAddr: String, referrer: Option[String], userAgent: Option[String],
                       from: Option[String], client: Option[ClientContext], spamHaus: Option[spamhaus.SpamHausReturnCode]) = {
      // The download is stamped with the current time and the address is always present, wrapped
      // in Some.
      val d = Download(plugin._id, version.buildNumber, new java.util.Date, some(ipAddr), referrer, userAgent, from, client, spamHaus)
      // The continuation ignores the command's answer and returns the Download built above.
      k(p(RecordDownload(d, ret(d))))
    }
    // The downloads indexes lead with time, then the server id or, without one, the address.
    def findRecentDownloadEvent(plugin: Plugin, version: PluginVersion, ip: String, serverId: Option[String], recentness: Period) =
      // Only events newer than now minus recentness match, on the server id when one is given and
      // on the address otherwise; with recentness one hour and no server id, this finds a download
      // by the same address, plugin and build in the last hour. findOneQ yields the first match,
      // if any.
      k(c => Dao.findOneQ(("time" :> (DateTime.now - recentness).toDate) and
        serverId.cata("clientContext.serverId" :== _, "ipAddr" :== ip) and ("pluginId" :== plugin._id) and
        ("buildNumber" :== version.buildNumber))(c.daos.downloads))
  }

  implicit lazy val DownloadTallyStoreMongoContext: DownloadTallyStore[C] = new DownloadTallyStore[C] {
    // none for the build number counts downloads of every version; the count is narrowed to Int.
    def numberOfDownloads[P: PluginIdentifier](x: P) = k(p(FindNumberOfDownloads(Plugin.getId(x), none, ret))).map(_.toInt)
    def numberOfDownloadsForVersion[P: PluginIdentifier](xv: (P, PluginVersion)) =
      k(p(FindNumberOfDownloads(Plugin.getId(xv._1), some(xv._2.buildNumber), ret))).map(_.toInt)
    def findDownloadTally[P: PluginIdentifier](x: P, start: DateTime, end: DateTime, versions: Option[Int]) =
      k(p(FindDownloadTally(Plugin.getId(x), start, end, versions, ret)))
    // Keeps the plugin copy in the tally, which the aggregate job reads, in step with the plugin.
    def updatePlugin[P: PluginIdentifier](x: P) = k(c => for {
      // Reads the plugin document as stored, not the passed value, so the tally copies the current
      // state.
      o <- Collection.findOne(MongoDBObject("_id" -> Plugin.getId(x)))(c.daos.plugins.plugins.collection).run
      // If the plugin document exists its copy is set under value.plugin; if it is gone the field
      // is unset, leaving the tally without a plugin.
      _ <- IO(c.db(PluginExprEval.Tallies).update(MongoDBObject("_id" -> Plugin.getId(x)), o.cata(d => $set("value.plugin" -> d), $unset("value.plugin"))))
    } yield ())
    // Deletes the tally document keyed by the plugin id.
    def deletePlugin[P: PluginIdentifier](x: P) = k(c => Collection.remove(MongoDBObject("_id" -> Plugin.getId(x)))(c.db(PluginExprEval.Tallies)))
  }

  implicit lazy val AggregateDownloadTallyStoreMongoContext: AggregateDownloadTallyStore[C] = new AggregateDownloadTallyStore[C] {
    def find(i: Interval, u: com.atlassian.marketplace.DateArithmetic.DateUnit) = ks(p(FindAggregateDownloadTallies(i, u, ret)))
  }

  implicit lazy val PluginStoreMongoContext: PluginStore[C] = new PluginStore[C] {
    import PluginExpr._
    // f runs a plain program, o and s an optional or streamed one, and u runs an optional program
    // and discards its value, so a missing result still yields Unit.
    def f[A](e: Free[PluginExpr, A]) = k(_.eval.plugins(e))
    def o[A](e: OptionT[({type l[+a] = Free[PluginExpr, a]})#l, A]) = ko(_.eval.plugins(e.run))
    def s[A](e: StreamT[({type l[+a] = Free[PluginExpr, a]})#l, A]) = ks(_.eval.plugins(e.toStream))
    def u[A](e: OptionT[({type l[+a] = Free[PluginExpr, a]})#l, A]) = k(_.eval.plugins(e.run)).map(_ => ())
    // Rewrites every review of the plugin through r and saves with the old and new plugin values;
    // reviews r leaves unchanged are stored as before.
    def withReview(x: Plugin, r: Review => Review) = update(x, x.copy(reviews = x.reviews.map(r)))
    // Creation goes through the plugins DAO rather than the interpreter; g receives the new id and
    // may itself read the context.
    def create(g: Long => Kleisli[IO, C, Plugin]) = k(c => Dao.createK(g)(c.daos.plugins.plugins)(c))
    def update(op: Plugin, np: Plugin) = f(updatePlugin[PluginExpr](op, np))
    def delete(x: Plugin) = f(deletePlugin[PluginExpr](x))
    def addReview(x: Plugin, r: String => Review) =
      // A fresh UUID becomes the new review's id; addReview yields a pair and only its second
      // element is returned.
      ko(c => com.atlassian.marketplace.io.uuid >>= (id => c.eval.plugins(PluginExpr.addReview[PluginExpr](x, r(id)).run))).map(_._2)
    def deleteReview(x: Plugin, r: Review) = u(PluginExpr.deleteReview[PluginExpr](x, r))
    // Clears the response only on the review whose id matches r; if none matches the plugin is
    // still updated, with identical reviews.
    def deleteReviewResponse(x: Plugin, r: Review) = withReview(x, v => if (v._id === r._id) v.copy(response = None) else v)
    def updateReview(x: Plugin, oldRev: Review, newRev: Review) = withReview(x, v => if (v._id === oldRev._id) newRev else v)
    def updateBanner(x: Plugin, b: Option[PluginBanner]) = u(PluginExpr.updateBanner[PluginExpr](x, b))
    def updateLogo(x: Plugin, i: Option[Image]) = u(PluginExpr.updateLogo[PluginExpr](x, i))
    def updateIcon(x: Plugin, i: Option[Image]) = u(PluginExpr.updateIcon[PluginExpr](x, i))
    def find(id: Long) = o(findPluginById[PluginExpr](id))
    def findByKey(key: String) = o(findPluginByKey[PluginExpr](key))
    def findAll(q: PluginQuery) = s(findAllPlugins[PluginExpr](q))
    def findAllWithKeys(keys: Stream[String]) = ks(p(FindAllPluginsWithKeys(keys, ret)))
    // Asks with QueryBounds(0, 0) and keeps only the count of the returned result.
    def findAllCount(q: PluginQuery) = k(p(FindPlugins(q, some(QueryBounds(0, 0)), ret))).map(_.count)
    def findAllPluginListings = k(p(FindAllPluginListings(ret))).map(_.xs)
    def findSome(q: PluginQuery, b: QueryBounds) = k(p(FindPlugins(q, some(b), ret)))
    def findSomeSummary(q: PluginQuery, b: QueryBounds) = k(p(FindPluginSummaries(q, b, ret)))
    def findByName(n: String) = s(findPluginsByName[PluginExpr](n))
    def findTrendingPluginListings(b: QueryBounds) = k(p(FindTrendingPluginListings(b, ret)))
    def findRecentlyUpdatedPluginListings(b: QueryBounds) = k(p(FindRecentlyUpdatedPluginListings(b, ret)))
    def findTopGrossingPluginListings(b: QueryBounds) = k(p(FindTopGrossingPluginListings(b, ret)))
    def findWithSubmittedMarketplaceVersions = s(findPluginsWithSubmittedMarketplaceVersions[PluginExpr])
    def findPluginGridForMarketingLabel(l: String) = ks(p(FindPluginGridForMarketingLabel(l, ret)))
    def findBanners(q: PluginQuery, b: QueryBounds) = k(p(FindBanners(q, b, ret)))
    def findLastModifiedDate(key: String) = ko(p(FindLastModifiedDate(key, ret)))
    def findPluginBayesRecommendations(key: String) = ko(p(FindPluginRecommendations(key, ret)))
    def findLegacyMappingByLegacyVersionId(v: Long) = o(findLegacyMapping[PluginExpr](v))
    def findReviewsByUserId(id: Long) = s(findReviewsBy[PluginExpr](id))
    def findUserFlaggedReviews = ks(p(FindUserFlaggedReviews(ret)))
    def findAkismetFlaggedReviews = ks(p(FindAkismetFlaggedReviews(ret)))
    // The author's earlier review, if any, keeps its id.
    def replaceOrAddReview(x: Plugin, r: String => Review) =
      ko(c => com.atlassian.marketplace.io.uuid >>= { id =>
        // r is called with the fresh id once just to read the author; if that author already has a
        // review, r is called again with the old review's id, so the stored review is replaced. A
        // user posting twice keeps one review id.
        val v = x.reviews.find(_.authorId === r(id).authorId).cata(v => r(v._id), r(id))
        c.eval.plugins(PluginExpr.addReview[PluginExpr](x, v).run)
      }).map(_._2)
  }

  implicit lazy val ReviewStoreMongoContext: ReviewStore[C] = new ReviewStore[C] {
    def findRecent = ks(p(FindRecentReviews(ret)))
    // Removes every document in the reviews collection whose value.pluginId equals the plugin's
    // id.
    def delete(x: Plugin) = k(c => Collection.removeQ("value.pluginId" :== x._id)(c.db(PluginExprEval.Reviews)))
  }

  implicit lazy val ApplicationPluginsStoreMongoContext: ApplicationPluginsStore[C] = new ApplicationPluginsStore[C] {
    def numberOfPluginsForApplication(a: Long) = k(p(NumberOfPluginsForApplication(a, ret)))
    def findCategoriesForApplication(a: Long) = ks(p(FindCategoriesForApplication(a, ret)))
    def findSupportedPlugins(a: Long, bn: Long) = ks(p(FindSupportedPlugins(a, bn, ret)))
    def findPluginsForApplication(a: Long, ls: Set[String], mls: Set[String], bn: Option[Long], u: Boolean) =
      // The optional build number is boxed to java.lang.Long for the command.
      ks(p(FindPluginsForApplication(a, ls, mls, bn.map(Long.box), u, ret)))
    def findCompatiblePlugins(a: Long, bn: Long, key: Option[String]) = ks(p(FindCompatiblePlugins(a, bn, key, ret)))
  }

  implicit lazy val FileStoreMongoContext: FileStore[C] = new FileStore[C] {
    // serveFile hands the Option of the stored file to traverse, so f runs only when a file named
    // n exists; otherwise the result is None.
    def serve[A](n: String, f: StoredFile => IO[A]) = ko(_.gridfs(FileExpr.serveFile[FileExpr, Option[A]](n)(_.traverse(f))))
    def store(n: String, contentType: String, is: java.io.InputStream) = k(_.gridfs(FileExpr.storeFile[FileExpr](n, contentType, is)))
    def delete(n: String) = k(_.gridfs(FileExpr.deleteFile[FileExpr](n)))
  }

  implicit lazy val ApplicationStoreMongoContext: ApplicationStore[C] = new ApplicationStore[C] {
    import ApplicationExpr._
    def f[A](e: Free[ApplicationExpr, A]) = k(_.eval.apps(e))
    def o[A](e: OptionT[({type l[+a] = Free[ApplicationExpr, a]})#l, A]) = ko(_.eval.apps(e.run))
    def s[A](e: StreamT[({type l[+a] = Free[ApplicationExpr, a]})#l, A]) = ks(_.eval.apps(e.toStream))
    def create(a: Long => Application) = f(createApplication[ApplicationExpr](a))
    def update(oldApp: Application, newApp: Application) = f(updateApplication[ApplicationExpr](oldApp, newApp))
    def findByName(name: String) = o(findApplicationByName[ApplicationExpr](name))
    def findByKey(key: String) = o(findApplicationByKey[ApplicationExpr](key))
    def findSummaryByKey(key: String) = o(findApplicationSummaryByKey[ApplicationExpr](key))
    // A missing key stops at findByKey with None and deletes nothing; a found application is
    // deleted and Some(true) returned, the IO lifted into OptionIO by mapK.
    def removeByKey(key: String) = findByKey(key) flatMap (a => f(deleteApplication[ApplicationExpr](a)).mapK[OptionIO, Boolean](_.map(_ => true).liftM[OptionT]))
    def findById(id: Long) = o(findApplicationById[ApplicationExpr](Application.Id(id)))
    def findAll = s(findAllApplications[ApplicationExpr])
    def findAllWithStatus(st: ApplicationStatus) = s(findApplicationsWithStatus[ApplicationExpr](st))
    def findAllSummariesWithStatus(st: ApplicationStatus) = s(findApplicationSummariesWithStatus[ApplicationExpr](st))
    def findByIds(ids: List[Long]) = s(findApplicationsWithIds[ApplicationExpr](ids.map(Application.Id(_))))
    // The program yields an Option; whether or not a version was found the result is discarded as
    // Unit.
    def deleteVersion(a: Application, v: ApplicationVersion) = k(_.eval.apps(deleteApplicationVersion[ApplicationExpr](a, v).run)).map(_ => ())
  }

  implicit lazy val CountryStoreMongo: CountryStore[C] = new CountryStore[C] {
    def findAll = ks(_.eval.countries(CountryExpr.findAllCountries[CountryExpr]().toStream))
    def find(id: java.lang.Long) = ko(_.eval.countries(CountryExpr.findCountryById[CountryExpr](id).run))
  }

  implicit lazy val CategoryStoreMongo: CategoryStore[C] = new CategoryStore[C] {
    def findAll = ks(_.eval.categories(CategoryExpr.findAllCategories[CategoryExpr]().toStream))
    // Same query as findAll but with random ordering, so each call may list categories
    // differently.
    def findRandomizedAll = ks(_.eval.categories(CategoryExpr.findAllCategories[CategoryExpr](CategoryOrder.Random).toStream))
  }

  implicit lazy val VendorStoreMongo: VendorStore[C] = new VendorStore[C] {
    import VendorExpr._
    def f[A](e: Free[VendorExpr, A]) = k(_.eval.vendors(e))
    def o[A](e: OptionT[({type l[+a] = Free[VendorExpr, a]})#l, A]) = ko(_.eval.vendors(e.run))
    def u[A](e: OptionT[({type l[+a] = Free[VendorExpr, a]})#l, A]) = k(_.eval.vendors(e.run)).map(_ => ())
    def create(v: Long => Vendor) = f(createVendor[VendorExpr](v))
    // The updater ignores the stored vendor and writes newV; the interpreter's result is dropped.
    def update(oldV: Vendor, newV: Vendor) = f(updateVendor[VendorExpr](oldV, _ => newV)).map(_ => ())
    def find(id: Long) = o(findVendorById[VendorExpr](id))
    // Same lookup-then-delete pattern as removeByKey for applications: None if the id is absent,
    // Some(true) after deletion.
    def remove(id: Long) = find(id) flatMap (v => f(deleteVendor[VendorExpr](v)).mapK[OptionIO, Boolean](_.map(_ => true).liftM[OptionT]))
    def findVendorsForUserId(id: Long) = ks(_.eval.vendors(VendorExpr.findVendorsForUserId[VendorExpr](id).toStream))
    def findAll(q: VendorQuery, b: Option[QueryBounds]) = f(findAllVendors[VendorExpr](q, b))
    def findAllVendorListings() = f(VendorExpr.findAllVendorListings[VendorExpr])
    def findByName(name: String) = o(findVendorByName[VendorExpr](name))
    def addContact(v: Vendor, c: User) = u(addVendorContact[VendorExpr](v, c))
    def updateVendorLogo(v: Vendor, i: Option[Image]) = u(VendorExpr.updateVendorLogo[VendorExpr](v, i))
    def updateVendorIcon(v: Vendor, i: Option[Image]) = u(VendorExpr.updateVendorIcon[VendorExpr](v, i))
  }

  implicit lazy val PendingHamsAddOnStoreMongo: PendingHamsAddOnStore[C] = new PendingHamsAddOnStore[C] {
    import PendingHamsAddOnExpr._
    def create(i: Long => PendingHamsAddOn) = k(_.eval.pendingHamsAddOns(createPendingHamsAddOn[PendingHamsAddOnExpr](i)))
    def update(o: PendingHamsAddOn, n: PendingHamsAddOn) = k(_.eval.pendingHamsAddOns(updatePendingHamsAddOn[PendingHamsAddOnExpr](o, _ => n))).map(_ => ())
    def findByKey(key: String) = ko(_.eval.pendingHamsAddOns(findPendingHamsAddOnByKey[PendingHamsAddOnExpr](key).run))
  }

  implicit lazy val PluginSubmissionStoreMongo: PluginSubmissionStore[C] = new PluginSubmissionStore[C] {
    import PluginSubmissionExpr._
    def create(i: java.lang.Long => PluginSubmission) = k(_.eval.pluginSubmissions(createPluginSubmission[PluginSubmissionExpr](l => i(l))))
    def update(o: PluginSubmission, n: PluginSubmission) = k(_.eval.pluginSubmissions(updatePluginSubmission[PluginSubmissionExpr](o, _ => n))).map(_ => ())
    def find(id: java.lang.Long) = ko(_.eval.pluginSubmissions(findPluginSubmissionById[PluginSubmissionExpr](id).run))
    def delete(s: PluginSubmission) = k(_.eval.pluginSubmissions(deletePluginSubmission[PluginSubmissionExpr](s)))
  }

  implicit lazy val UserStoreMongo: UserStore[C] = new UserStore[C] {
    import UserExpr._
    def create(f: Long => User) = k(_.eval.users(createUser[UserExpr](f)))
    def findAll(q: UserQuery, b: QueryBounds) = k(_.eval.users(findAllUsers[UserExpr](q)(b)))
    def update(ou: User, nu: User) = k(_.eval.users(updateUser[UserExpr](ou, _ => nu))).map(_ => ())
    def find(id: Long) = ko(_.eval.users(findUserById[UserExpr](id).run))
    def findUsersById(ids: Seq[Long]) = ks(_.eval.users(findUsersWithIds[UserExpr](ids.toList).toStream))
    def findByUsername(u: String) = ko(_.eval.users(findUserByName[UserExpr](u).run))
  }

  implicit lazy val MarketingLabelStoreMongo: MarketingLabelStore[C] = new MarketingLabelStore[C] {
    import MarketingLabelExpr._
    def f[A](e: Free[MarketingLabelExpr, A]) = k(_.eval.marketingLabels(e))
    def findAll = ks(_.eval.marketingLabels(findAllMarketingLabels[MarketingLabelExpr].toStream))
    // Like plugins, labels are created through their DAO with a generator receiving the new id.
    def create(g: Long => Kleisli[IO, C, MarketingLabel]) = k(c => Dao.createK(g)(c.daos.marketingLabels)(c))
    def findByKey(key: String) = ko(_.eval.marketingLabels(findMarketingLabelByKey[MarketingLabelExpr](key).run))
    def removeByKey(key: String) = f(deleteMarketingLabel[MarketingLabelExpr](key))
    def update(o: MarketingLabel, n: MarketingLabel) = f(updateMarketingLabel[MarketingLabelExpr](o)(_ => n)).map(_ => ())
    // Yields the updated label when found, None otherwise.
    def updateImage(l: MarketingLabel, i: Option[Image]) = ko(_.eval.marketingLabels(updateMarketingLabelImage[MarketingLabelExpr](l, i).run))
  }

  implicit lazy val DataCollectionStoreMongoContext: DataCollectionStore[C] = new DataCollectionStore[C] {
    // The install count from the interpreter is narrowed to Int.
    def installCount = k(_.eval.dataCollection(DataCollectionExpr.pluginsPerInstallCount[DataCollectionExpr])).map(_.toInt)
    def recordAuditEventForToday(ev: PluginAuditEvent) = k(_.eval.dataCollection(DataCollectionExpr.recordAuditEvent[DataCollectionExpr](ev)))
  }

  implicit lazy val NotificationSettingsStoreMongo: NotificationSettingsStore[C] = new NotificationSettingsStore[C] {
    import NotificationSettingExpr._
    def f[A](e: Free[NotificationSettingExpr, A]) = k(_.eval.notificationSettings(e))
    def create(i: Long => NotificationSetting) = f(createNotificationSetting[NotificationSettingExpr](l => i(l)))
    // None when the setting id is absent; otherwise deletes it and yields Some(true).
    def remove(id: Long) = find(id) flatMap (n => f(deleteNotificationSetting[NotificationSettingExpr](n)).mapK[OptionIO, Boolean](_.map(_ => true).liftM[OptionT]))
    def find(id: Long) = ko(_.eval.notificationSettings(findNotificationSettingById[NotificationSettingExpr](id).run))
    def findPluginWatchers(key: String) = ks(_.eval.notificationSettings(findAllPluginWatchers[NotificationSettingExpr](key).toStream))
    def findByUser(user: Long) = ks(_.eval.notificationSettings(findUserNotificationSettings[NotificationSettingExpr](user).toStream))
    def findWatchersCount(key: String) = f(findPluginWatchersCount[NotificationSettingExpr](key))
    def findByUserAndPluginKey(key: String, user: Long) = ko(_.eval.notificationSettings(findPluginWatcher[NotificationSettingExpr](key, user).run))
  }

  implicit lazy val SearchHistoryStoreMongo: SearchHistoryStore[C] = new SearchHistoryStore[C] {
    def record(sr: SearchRequest) = k(_.eval.search(SearchHistoryExpr.recordSearch[SearchHistoryExpr](sr)))
    def findPopular(prefix: Option[String], b: QueryBounds) = k(_.eval.search(SearchHistoryExpr.findPopularSearches[SearchHistoryExpr](prefix, b)))
  }
}

/**
 * A function from database to DAO; the two compound indexes match the server-id and address
 * branches of findRecentDownloadEvent, each starting with time descending.
 */
final class DownloadsDao extends (MongoDB => IO[SalatDAO[Download, Long]]) {
  def apply(db: MongoDB) = for {
    dao <- createDao[Download, Long]("downloads")(db)
    _ <- compoundIndex(dao.collection, "time" -> -1, "clientContext.serverId" -> 1, "pluginId" -> 1, "buildNumber" -> 1)
    _ <- compoundIndex(dao.collection, "time" -> -1, "ipAddr" -> 1, "pluginId" -> 1, "buildNumber" -> 1)
    // A time-only descending index as well, for queries that filter on time alone.
    _ <- index(dao.collection, "time" -> -1)
  } yield dao
}

/**
 * The unique index on name makes the database reject a second label with the same name.
 */
final class MarketingLabelsDao extends (MongoDB => IO[SalatDAO[MarketingLabel, Long]]) {
  def apply(db: MongoDB) = for {
    dao <- createDao[MarketingLabel, Long]("marketingLabels")(db)
    _ <- uniqueIndex(dao.collection, "name" -> 1)
  } yield dao
}

/**
 * pluginKey is unique, so a second plugin with an existing key is rejected on insert.
 */
final class PluginsDao extends (MongoDB => IO[SalatDAO[Plugin, Long]]) {
  def apply(db: MongoDB) = for {
    dao <- createDao[Plugin, Long]("plugins")(db)
    _ <- uniqueIndex(dao.collection, "pluginKey" -> 1)
    _ <- index(dao.collection,
        "name" -> 1,
        "lastModified.date" -> -1,
        "vendorId" -> 1,
        "categories" -> 1,
        "marketingLabels" -> 1,
        "latestPublished.marketplaceType._typeHint" -> 1,
        "reviews.authorId" -> 1,
        "reviews.flaggedByAkismet" -> 1,
        "reviews.flags" -> 1)
    // Combines approval type, compatible application and version status in one compound index.
    _ <- compoundIndex(dao.collection, "approval._typeHint"-> 1, "versions.compatibilities.application" -> 1, "versions.status._typeHint" -> 1)
  } yield dao
}

/**
 * Creates the DAO without adding any index.
 */
final class PendingHamsAddOnsDao extends (MongoDB => IO[SalatDAO[PendingHamsAddOn, Long]]) {
  def apply(db: MongoDB) = createDao[PendingHamsAddOn, Long]("pendingHamsAddOns")(db)
}
