/*
 * Indexes plugins into Solr as one document per published version, and answers searches by turning
 * search parameters into a single filter query. A reindex deletes every document, streams plugins
 * from the store, expands each into per-version documents and sends them in one update request
 * that also commits. A search groups hits by plugin id so that each plugin's highest matching
 * build comes first, then reads each (id, build) pair back from the store and drops any that no
 * longer resolve. The companion object holds Lucene query builders; their toString output becomes
 * the Solr fq parameter.
 */
package com.atlassian.marketplace.search.solr

import com.atlassian.marketplace._
import com.atlassian.marketplace.model._
import com.atlassian.marketplace.model.stats.DownloadTallyStore
import com.atlassian.marketplace.search.{ Search, SearchParams, SearchResult }
import org.apache.lucene.document.DateTools
import org.apache.lucene.search._
import org.apache.lucene.index.Term
import org.apache.lucene.queryparser.classic.ParseException
import org.apache.lucene.util.Version

import collection.JavaConversions._
import collection.immutable.Stream

import org.joda.time.DateTime
import org.apache.solr.client.solrj._
import org.apache.solr.client.solrj.request._
import org.apache.solr.client.solrj.response.QueryResponse
import org.apache.solr.common.{ SolrDocument, SolrInputDocument }

import scalaz.{ Kleisli, OptionT, ReaderT, StreamT }
import scalaz.Kleisli._
import scalaz.effect.IO
import scalaz.std.anyVal._
import scalaz.std.option._
import scalaz.std.stream._
import scalaz.std.string._
import scalaz.syntax.equal._
import scalaz.syntax.monad._
import scalaz.syntax.monoid._
import scalaz.syntax.show._
import scalaz.syntax.traverse.{ToFunctorOps => _, _}

import SolrSearch._

/**
 * Implementation of Search using Solr. The index holds one document per published plugin version.
 */
abstract class SolrSearch[S]
  extends Search[Solr[S]]
{
  /**
   * Abstract so the caller supplies the store instances (Solr.SolrSearch does so); they are
   * implicit so the context-bound lookups such as PluginStore[S] below resolve.
   */
  implicit def PluginS: PluginStore[S]
  implicit def AppS: ApplicationStore[S]
  implicit def VendorS: VendorStore[S]
  implicit def DownloadTallyS: DownloadTallyStore[S]

  /**
   * Not committed here: in reindex the deletion takes effect with the commit sent by index.
   */
  def deleteIndexes: ReaderT[IO, Solr[S], Unit] =
    Kleisli(s => IO { s.server.deleteByQuery("*:*"); () })

  def findAllPlugins: ReaderT[StreamIO, Solr[S], Plugin] =
    Kleisli[StreamT[IO, +?], Solr[S], Plugin](s => PluginStore[S].findAll(PluginQuery()).run(s.store))

  def commitK: ReaderT[IO, Solr[S], Unit] =
    Kleisli(s => IO { s.server.commit(); () })

  /**
   * Looks up the application with the given key, if a key is given.
   */
  def findApp[T : ApplicationStore](key: Option[String]): ReaderT[OptIO, Solr[T], Application] = for {
    // With no key this step is empty, so the store is never queried and findApp yields nothing.
    k <- liftKOIO[Solr[T], String](key)
    a <- Kleisli[OptIO, Solr[T], Application](s => ApplicationStore[T].findByKey(k).run(s.store))
  } yield a

  def findVendor[T : VendorStore](id: Long): ReaderT[OptIO, Solr[T], Vendor] =
    Kleisli(s => VendorStore[T].find(id).run(s.store))

  def findNumberOfDownloads[T : DownloadTallyStore](p: Plugin): ReaderT[IO, Solr[T], Int] =
    // Counts downloads using the plugin's own identifiers through the
    // Plugin.PluginPluginIdentifiers instance.
    Kleisli(s => DownloadTallyStore[T].numberOfDownloads(p)(Plugin.PluginPluginIdentifiers).run(s.store))

  /**
   * The vendor and download lookups run once per plugin and the version step fans out, so a plugin
   * with no published versions yields no documents. Collecting the vendor lookup into an Option
   * means a missing vendor only omits the vendor field and does not drop the plugin.
   */
  def createPluginDocs(p: Plugin): ReaderT[StreamIO, Solr[S], SolrInputDocument] = for {
    vendor    <- collectKO(findVendor[S](p.vendorId)).liftMK[StreamT]
    downloads <- findNumberOfDownloads[S](p).liftMK[StreamT]
    version   <- liftKLIO[Solr[S], PluginVersion](p.publishedVersions.toStream)
  } yield returning(new SolrInputDocument) { d =>
    // Joining plugin id and build number with a colon gives each version a distinct document id,
    // so versions of one plugin never overwrite each other.
    d.addField("id",                p._id.shows + ":" + version.buildNumber.shows)

    d.addField("pluginId",          p._id)
    d.addField("buildNumber",       version.buildNumber)
    d.addField("name",              p.name)
    d.addField("pluginKey",         p.pluginKey)
    p.summary    foreach (d.addField("summary", _))
    p.description foreach (d.addField("description", _))
    // Rounded to the day, so date filters on creationDate compare whole days.
    d.addField("creationDate",      DateTools.round(p.creationDate, DateTools.Resolution.DAY))
    vendor       foreach (v => d.addField("vendor", v.name))
    d.addField("approval",          p.approval.shows)
    p.categories      foreach (d.addField("categories", _))
    p.marketingLabels foreach (d.addField("marketingLabels", _))
    d.addField("avgStars",          p.averageStars)
    d.addField("downloads",         downloads)

    d.addField("pluginSystemVersion", PluginSystemVersion.key(version.pluginSystemVersion))
    d.addField("supportType", version.supportType.shows)
    d.addField("license", version.license.id)
    d.addField("stable", version.stable.shows)
    // True only for the version whose build number equals the latest published one; false for
    // every version when there is none. Searches without an application build number keep only
    // these documents.
    d.addField("latest", (p.latestPublished map (_.buildNumber == version.buildNumber) getOrElse false).shows)
    d.addField("marketplaceType", version.marketplaceType.shows)
    // Each compatible application gets its own min and max fields; appfq builds the same field
    // names from the application id, so both sides must format the key the same way.
    version.compatibilities foreach { c =>
      d.addField("compatibility", c.application)
      d.addField("compatibility.min.%s".format(c.application.shows), c.min)
      d.addField("compatibility.max.%s".format(c.application.shows), c.max)
    }
  }
  
  /**
   * All documents go in one request whose commit action is set with waitFlush and waitSearcher
   * off. An empty stream still sends the commit, which applies earlier deletions.
   */
  def index(docs: Stream[SolrInputDocument]): ReaderT[IO, Solr[S], Unit] =
    Kleisli(s => IO {
      val req = new UpdateRequest
      req.setAction(AbstractUpdateRequest.ACTION.COMMIT, false, false)
      docs foreach (req.add(_))
      req.process(s.server)
      ()
    })
  
  def update(p: Plugin): ReaderT[IO, Solr[S], Unit] =
    // Deletes every document of the plugin and then adds the rebuilt ones; the commit in index
    // makes both visible together.
    remove(p) >> (createPluginDocs(p) mapK (_.toStream)) >>= index

  def remove(p: Plugin): ReaderT[IO, Solr[S], Unit] =
    Kleisli(s => IO { s.server.deleteByQuery("pluginId:" + p._id.shows); () })

  def reindex: ReaderT[IO, Solr[S], Unit] =
    // Gathers every document of every plugin into one stream before sending, so the whole index is
    // rebuilt by a single update request.
    deleteIndexes >> collectK(findAllPlugins >>= createPluginDocs) >>= index

  def find[P](params: SearchParams, lookup: ((Plugin.Id, Plugin.BuildNumber)) => ReaderT[OptIO, Solr[S], (P, PluginVersion)]):
    ReaderT[IO, Solr[S], (Cursor[(P, PluginVersion)], Option[String])] =
  {
    // Empty when no application key is given or the key does not resolve, so no compatibility
    // filter applies. With build number 1000 a match needs compatibility.min.<id> <= 1000 and
    // compatibility.max.<id> >= 1000.
    def appfq(params: SearchParams): ReaderT[OptIO, Solr[S], Query] = for {
      app <- findApp[S](params.application)
      bq = boolQuery must longEqQuery("compatibility", app._id)
    } yield params.applicationBuildNumber.foldLeft(bq) { (f, bn) => f must longLteQuery("compatibility.min.%s".format(app._id), bn) must longGteQuery("compatibility.max.%s".format(app._id), bn) }

    def marketplacefq(cost: Option[String]): Option[Query] =
      // A cost that does not parse gives None, so no marketplace filter is added.
      cost flatMap {c => Cost.parse(c.toLowerCase)} map {
        case Unpaid      => phraseQuery("marketplaceType", Free.shows)
        case Paid => {
          // should mutates q in place, so the discarded return values are fine; the query matches
          // either off-market or marketplace types.
          val q = boolQuery
          q should phraseQuery("marketplaceType", OffMarket.shows)
          q should phraseQuery("marketplaceType", Marketplace.shows)
          q
        }
        case MarketplacePaid => phraseQuery("marketplaceType", Marketplace.shows)
      }

    // These parts of the query don't depend on the search state.
    def simplefq(params: SearchParams): Stream[Query] = {
      val categories           = params.category.toStream           map { s => phraseQuery("categories", s.toLowerCase) }
      val supportTypes         = params.supportType.toStream        map { s => termQuery("supportType", s.toLowerCase) }
      val pluginSystemVersions = params.pluginSystemVersion.toStream map { s => termQuery("pluginSystemVersion", s.toLowerCase) }
      val licenses             = params.license.toStream            map { s => termQuery("license", s.toLowerCase) }
      val stables              = if (params.stableVersionsOnly) Stream(termQuery("stable", "true")) else Stream.empty
      val downloads            = params.minDownloadsCount.toStream  map { n => longGteQuery("downloads", n) }
      val avgStars             = params.minimumStars.toStream       map { n => floatGteQuery("avgStars", n) }
      // createdAfter is exclusive and createdBefore inclusive; with neither set no date filter is
      // produced.
      val dates                = dateRangeQuery("creationDate",
                                   params.createdAfter  map { (_, Exclusive) },
                                   params.createdBefore map { (_, Inclusive) }).toStream
      val marketplaces         = marketplacefq(params.cost).toStream
      // When an application build number is given, older compatible versions must stay eligible,
      // and grouping by descending build then picks the newest one that matches.
      val latest               = if (params.applicationBuildNumber.isDefined) Stream.empty else Stream(termQuery("latest", "true"))

      categories #::: supportTypes #::: pluginSystemVersions #::: licenses #::: stables #::: downloads #::: avgStars #::: dates #::: marketplaces #::: latest
    }

    // The application filter contributes zero or one query, appended to the fixed filters.
    def fqs(params: SearchParams) = appfq(params).mapK[StreamIO, Query](optionIOToStreamIO) |+| liftKLIO[Solr[S], Query](simplefq(params))

    def fq(params: SearchParams): ReaderT[IO, Solr[S], String] =
      // Every filter becomes a MUST clause of one BooleanQuery, rendered with toString as the fq
      // text.
      fqs(params) mapK { _.foldLeft(boolQuery) { _ must _ } map { _.toString } }

    def query(params: SearchParams): ReaderT[IO, Solr[S], SolrQuery] = for {
      fq <- fq(params)
    } yield returning(params.text map { s => new SolrQuery(s) } getOrElse new SolrQuery) { sq =>
      // start and rows page over groups, i.e. over plugins, not over version documents.
      sq.setParam("start", params.offset.shows)
      sq.setParam("rows", params.max.shows)
      sq.setParam("group", "true")
      sq.setParam("group.field", "pluginId")
      sq.setParam("group.sort", "buildNumber desc")
      // ngroups asks Solr for the number of matching plugins, which becomes the cursor's total
      // count.
      sq.setParam("group.ngroups", "true")
      sq.setParam("fq", fq)
    }

    for {
      r   <- query(params) >>= search
      // Pairs that no longer resolve are dropped, so a page can hold fewer entries than Solr
      // returned while the count still reflects Solr's group total.
      pvs <- (r._1.xs map lookup).sequenceU mapK { _.run map { _.toStream.join } }
    } yield (new Cursor(pvs, r._1.count), r._2)
  }

  /**
   * Empty if the plugin is missing or has no version with that build number.
   */
  def lookup(pvs: (Plugin.Id, Plugin.BuildNumber)): ReaderT[OptIO, Solr[S], (Plugin, PluginVersion)] = for {
    p <- Kleisli[OptIO, Solr[S], Plugin](s => PluginStore[S].find(pvs._1).run(s.store))
    v <- liftKOIO[Solr[S], PluginVersion](p.version(pvs._2))
  } yield (p, v)

  def findPlugins(params: SearchParams): ReaderT[IO, Solr[S], SearchResult] =
    find[Plugin](params, lookup) map { r => SearchResult(r._1, r._2) }

  def search(q: SolrQuery): ReaderT[IO, Solr[S], (Cursor[(Plugin.Id, Plugin.BuildNumber)], Option[String])] = {
    def run(server: SolrServer, query: SolrQuery): IO[QueryResponse] = IO {
      server.query(query)
    }
    def extract(doc: SolrDocument): (Plugin.Id, Plugin.BuildNumber) =
      (Plugin.Id(doc.get("pluginId").toString.toLong), Plugin.BuildNumber(doc.get("buildNumber").toString.toLong))
    // The top document of each group, i.e. the highest build number per plugin.
    def docs(r: QueryResponse): Stream[SolrDocument] =
      // Takes the first document of each group from every grouped command in the response.
      r.getGroupResponse.getValues.toStream flatMap {gc => gc.getValues.toStream map {g => g.getResult.get(0)}}
    def count(r: QueryResponse): Int =
      (r.getGroupResponse.getValues.headOption map { _.getNGroups.intValue } getOrElse 0)
    def suggestion(r: QueryResponse): Option[String] =
      // Both the spellcheck response and its collation may be absent; Option guards each.
      Option(r.getSpellCheckResponse) flatMap { sr => Option(sr.getCollatedResult) }

    Kleisli((s: Solr[S]) => run(s.server, q) map { r => (new Cursor(docs(r) map extract, count(r)), suggestion(r)) })
  }
}

object SolrSearch
{
  type OptIO[+A] = OptionT[IO, A]
  /**
   * Lucene version passed to the query parsers and analyzers below.
   */
  val LuceneVersion = Version.LUCENE_40

  def matchAllQuery: MatchAllDocsQuery = new MatchAllDocsQuery
  def boolQuery: BooleanQuery = new BooleanQuery

  /**
   * Convenience methods for building queries
   */
  class BooleanQueryPimp(value: BooleanQuery) {
    /**
     * Adds a clause to the same BooleanQuery and returns it, so chained calls build one query.
     */
    def must(q: Query): BooleanQuery = returning(value) {
      _.add(new BooleanClause(q, BooleanClause.Occur.MUST))
    }
    def should(q: Query): BooleanQuery = returning(value) {
      _.add(new BooleanClause(q, BooleanClause.Occur.SHOULD))
    }
  }

  implicit def BoolQueryPimp(value: BooleanQuery): BooleanQueryPimp = new BooleanQueryPimp(value)

  /**
   * The value is lowercased before the term is built, so callers may pass any case.
   */
  def termQuery(n: String, v: String, boost: Float = 1.0f): Query = returning(new TermQuery(new Term(n, v.toLowerCase))) {
    _.setBoost(boost)
  }

  def phraseQuery(n: String, v: String, boost: Float = 1.0f): Query = returning(new PhraseQuery) { q =>
    q.add(new Term(n, v.toLowerCase)); q.setBoost(boost)
  }

  @throws(classOf[ParseException])
  def englishQuery(n: String, v: String, boost: Float = 1.0f): Query = returning(new org.apache.lucene.queryparser.classic.QueryParser(LuceneVersion, n, new org.apache.lucene.analysis.standard.StandardAnalyzer(LuceneVersion)).parse(org.apache.lucene.queryparser.classic.QueryParserBase.escape(v))) {
    _.setBoost(boost)
  }

  @throws(classOf[ParseException])
  def keywordQuery(n: String, v: String, boost: Float = 1.0f): Query = returning(new org.apache.lucene.queryparser.classic.QueryParser(LuceneVersion, n, new org.apache.lucene.analysis.core.KeywordAnalyzer).parse(org.apache.lucene.queryparser.classic.QueryParserBase.escape(v.toLowerCase))) {
    _.setBoost(boost)
  }

  /**
   * Both ends inclusive, so this matches exactly v. In the range helpers below, a null bound
   * leaves that side open.
   */
  def longEqQuery(n: String, v: Long): Query = NumericRangeQuery.newLongRange(n, v, v, true, true)
  
  def longLtQuery(n: String, v: Long): Query = NumericRangeQuery.newLongRange(n, null, v, true, false)
  
  def longLteQuery(n: String, v: Long): Query = NumericRangeQuery.newLongRange(n, null, v, true, true)
  
  def longGteQuery(n: String, v: Long): Query = NumericRangeQuery.newLongRange(n, v, null, true, true)

  def floatGteQuery(n: String, v: Float): Query = NumericRangeQuery.newFloatRange(n, v, null, true, true)

  def intGteQuery(n: String, v: Int): Query = NumericRangeQuery.newIntRange(n, v, null, true, true)

  /**
   * None when both bounds are absent. Otherwise the query exists only for its text: an exclusive
   * start d with no end renders as creationDate:{d TO *], with d written in UTC.
   */
  def dateRangeQuery(n: String, s: Option[(DateTime, IncExc)], e: Option[(DateTime, IncExc)]): Option[Query] = (s orElse e) >|
    new Query {
      import org.scala_tools.time.Imports._
      def format(d: DateTime): String = d.toDateTime(DateTimeZone.UTC).toString
      // The field name is only written when it differs from the default field.
      override def toString(field: String): String = {
        (if (n /== field) n + ":" else "") +
          (s map { d => d._2.opening + format(d._1) } getOrElse "[*") +
          " TO " +
          (e map { d => format(d._1) + d._2.closing } getOrElse "*]")
      }
    }

  /**
   * Whether a range bound includes its endpoint.
   */
  sealed trait IncExc {
    /**
     * Chooses inc for Inclusive and exc for Exclusive; the arguments are by-name, so only the
     * chosen one is evaluated.
     */
    final def fold[Z](inc: => Z, exc: => Z): Z = this match {
      case Inclusive => inc
      case Exclusive => exc
    }
    /**
     * Square brackets include the endpoint and braces exclude it, following Lucene range syntax.
     */
    final def opening: String = fold("[", "{")
    final def closing: String = fold("]", "}")
  }
  case object Inclusive extends IncExc
  case object Exclusive extends IncExc
}
