/*
 * Helpers for the HTTP layer: Kleisli actions over IO that set caching headers on a Scalatra
 * response, converters from Scala values into Soy template data, URL building, date parsing, and
 * reading request parameters into plugin queries and paging bounds. The caching actions read the
 * ConfigManager cache flag from the environment R, and when it is off Cache-Control is just
 * no-cache. Soy conversion recurses through anyToSoyData, which tries the caller's formatter
 * first. For listings, a FilterBy picks a base PluginQuery, pluginQueryFrom lays parameter-derived
 * fields over it, and boundsFrom with paginate slices the results.
 */
package com.atlassian.marketplace

import java.net.{URI, URLEncoder}
import java.util.Date
import com.atlassian.marketplace.model._
import com.atlassian.marketplace.expr.QueryBounds
import com.atlassian.marketplace.http.{Bigtops, Page}
import com.atlassian.marketplace.http.rest.representations.{Link, Representation}
import com.atlassian.marketplace.io.currentTime
import com.google.template.soy.data.SoyData
import com.google.template.soy.data.{SoyListData, SoyMapData}
import org.joda.time.{DateTime, DateTimeZone, Duration}
import org.joda.time.format.DateTimeFormat
import org.scalatra.ScalatraKernel
import scala.collection.JavaConversions._
import scalaz._
import scalaz.effect._
import scalaz.Scalaz._

/**
 * Scala implicits etc. for working with HTTP-layer stuff.
 */
package object http extends Bigtops {
  type Links = List[Link]
  type URL = bigtop.core.Url

  implicit lazy val BigtopUrlShow: Show[bigtop.core.Url] = Show.showFromToString
  
  /**
   * The environment is ignored, and the header is set only when the returned IO is run.
   */
  def headerK[R](k: ScalatraKernel)(name: String, value: String) =
    Kleisli((_: R) => { IO { k.response.setHeader(name, value) } })

  /**
   * Reads the clock, sets Expires to now plus d, then sets Cache-Control with max-age of d; for
   * example, one hour with publicly true gives "max-age=3600,public" when caching is enabled.
   */
  def cacheForK[R : ConfigManager](k: ScalatraKernel)(d: Duration, publicly: Boolean = true, noCache: Boolean = false): Kleisli[IO, R, Unit] = {
    for {
      t <- currentTime.liftKleisli[R]
      _ <- expiresK[R](k)(t.plus(d))
      r <- cacheControlK[R](k)(maxAge = Some(d), publicly = publicly, noCache = noCache)
    } yield r
  }

  def cacheControlK[R : ConfigManager](k: ScalatraKernel)(maxAge: Option[Duration] = None, publicly: Boolean = true, noCache: Boolean = false) =
    // When the cache flag is false, maxAge, publicly and noCache are all ignored.
    ConfigManager[R].cache.mapK(c => c.point[IO]) flatMap { cache =>
      val cacheControl = if (cache) {
          // toStandardSeconds drops any fraction of a second, and the parts keep the order
          // max-age, public or private, no-cache; for example, no maxAge with publicly false and
          // noCache true gives "private,no-cache".
          List(maxAge.map(d => "max-age=%d" format d.toStandardSeconds.getSeconds).toList,
               (if (publicly) List("public") else List("private")),
               (if (noCache) List("no-cache") else Nil)).flatten
        } else {
          List("no-cache")
        }
      headerK[R](k)("Cache-Control", cacheControl.mkString(","))
    }

  def expiresK[R](k: ScalatraKernel)(d: DateTime) =
    Kleisli((_: R) => IO { k.response.setDateHeader("Expires", d.getMillis) })

  /**
   * Sets Expires to d, then Cache-Control with no max-age, so the value is "public" while caching
   * is enabled.
   */
  def cacheUntilK[R : ConfigManager](k: ScalatraKernel)(d: DateTime): Kleisli[IO, R, Unit] =
    expiresK[R](k)(d) >> cacheControlK[R](k)()

  /**
   * d is milliseconds since the epoch.
   */
  def lastModifiedK[R](k: ScalatraKernel)(d: Long) =
    Kleisli((_: R) => IO { k.response.setDateHeader("Last-Modified", d) })

  /**
   * Values that anyToSoyData cannot convert give None and are skipped, so their keys are absent
   * from the map rather than null.
   */
  def toSoyData(ts: (String, _)*)(implicit overrideFormatter: SoyDataFormatter): SoyMapData =
    returning(new SoyMapData) { soyData =>
      for ((k,v) <- ts) {
        anyToSoyData(v, overrideFormatter) map { soyData.put(k.toString, _) }
      }
    }
  
  def mapToSoyData(m: Map[String, _])(implicit overrideFormatter: SoyDataFormatter): SoyMapData =
    returning(new SoyMapData) { soyData =>
      for ((k,v) <- m) {
        anyToSoyData(v, overrideFormatter) map { soyData.put(k.toString, _) }
      }
    }
  
  def iterableToSoyData(it: Iterable[_])(implicit overrideFormatter: SoyDataFormatter): SoyListData =
    // Elements that cannot be converted are dropped, so the list can be shorter than the input.
    new SoyListData(asJavaIterable(it flatMap { anyToSoyData(_, overrideFormatter) }))

  /**
   * Form encoding in UTF-8, so a space becomes "+".
   */
  def urlEncode(u: String): String = URLEncoder.encode(u, "UTF-8")
    
  /**
   * Longer strings keep length minus 3 characters plus "...", so the result is exactly length
   * long; for example, length 10 on a 12-character string keeps 7 characters. length must be at
   * least 3, or substring gets a negative end.
   */
  def truncate(s: String, length: Int = 254): String =
    if (s.length <= length) s else s.substring(0, length - 3) + "..."
  
  /**
   * Application-specific conversions of values into data that Soy accepts.  Values for which `apply` is defined
   * are converted with it before any of the generic conversions in anyToSoyData are tried.
   * DefaultSoyDataFormatter defines no conversions of its own.
   */
  trait SoyDataFormatter {
    val apply: PartialFunction[Any, AnyRef]
  }

  object SoyDataFormatter {
    implicit object DefaultSoyDataFormatter extends SoyDataFormatter {
      /**
       * An empty Map, used as a partial function, is defined at no value, so the generic
       * conversions always apply.
       */
      val apply: PartialFunction[Any, AnyRef] = Map.empty
    }
  }

  private[this] val logger = org.slf4j.LoggerFactory.getLogger(getClass)

  private[this] val defaultDateFormat = org.scala_tools.time.Imports.DateTimeFormat.forPattern("dd MMM yyyy")

  /**
   * Case order matters: the override formatter wins over everything, Representation must come
   * before Map, and Map before Iterable because every Map is Iterable. An Option is unwrapped and
   * None yields None. A Date is turned into a DateTime and goes through the date case. Unknown
   * types are logged and yield None.
   */
  private def anyToSoyData(a: Any, overrideFormatter: SoyDataFormatter): Option[SoyData] =
    a match {
      case _ if overrideFormatter.apply.isDefinedAt(a) =>
        Some(SoyData.createFromExistingData(overrideFormatter.apply(a)))
      case o: Option[_] =>
        o flatMap { anyToSoyData(_, overrideFormatter) }
      case s: SoyData =>
        Some(s)
      case r: Representation =>
        Some(mapToSoyData(r.toMap)(overrideFormatter))
      case m: Map[_, _] =>
        // Keys are not checked to be Strings; mapToSoyData stores each key by its toString.
        Some(mapToSoyData(m.asInstanceOf[Map[String, _]])(overrideFormatter))
      case i: Iterable[_] =>
        Some(iterableToSoyData(i)(overrideFormatter))
      case u: URI =>
        Some(SoyData.createFromExistingData(u.toString))
      // A Long becomes a string, not a number.
      case l: Long =>
        Some(SoyData.createFromExistingData(l.toString))
      case s: String =>
        Some(SoyData.createFromExistingData(s))
      case i: Int =>
        Some(SoyData.createFromExistingData(i))
      case f: Float =>
        Some(SoyData.createFromExistingData(f))
      case b: Boolean =>
        Some(SoyData.createFromExistingData(b))
      case d: DateTime =>
        Some(SoyData.createFromExistingData(defaultDateFormat.print(d)))
      case d: Date =>
        anyToSoyData(new DateTime(d.getTime), overrideFormatter)
      case u: URL =>
        Some(SoyData.createFromExistingData(u.toString))
      case _ =>
        logger.error("I can't make soyData out of non-representations, but I got %s" format (a.getClass))
        None
    }

  /**
   * as.length forces the whole stream to get the total; for example, offset 20 and limit 10 over
   * 25 items gives items 21 to 25 with a total of 25.
   */
  def paginate[A](as: Stream[A], bounds: QueryBounds): Page[A] =
    new Page[A](as.drop(bounds.offset).take(bounds.limit),
                as.length,
                bounds)

  def findLink(ls: Links)(p: Link => Boolean): Option[Link] = ls find p
  /**
   * Matches by scalaz === equality on the rel string.
   */
  def byRel(rel: String): Link => Boolean = _.rel === rel

  implicit def urlBuilder(url: URL) = new {
    // Adds path segments after the existing ones; ++? likewise appends query pairs and keeps the
    // existing pairs.
    def ++/(path: String*): URL = url.path(url.path ++ path)
    def ++?(query: (String, String)*): URL = url.query(url.query ++ query)
  }
  
  object URL {
    def toUri(url: URL): URI = new URI(url.toURL.toString)
    def apply(s: String) = bigtop.core.Url.apply(s)
    
    // A URL that already has a scheme is kept; otherwise its path is put on the given absolute URI.
    def makeAbsolute(relative: URL, uri: AbsoluteURI): URL =
      // With no scheme, the absolute URI's ASCII form is parsed and its path is replaced by the
      // relative URL's path.
      relative.scheme.cata(_ => relative, URL(uri.toURI.toASCIIString).path(relative.path))
  }
  
  /**
   * The pattern is MM/dd/yyyy, and only the two listed exception types become a Failure; for
   * example, "15/03/2012" fails on month 15. Being a def, it builds a new formatter on each
   * access.
   */
  def toDateTime: String => Validation[Throwable, DateTime] = {
    val format = org.scala_tools.time.Imports.DateTimeFormat.forPattern("MM/dd/yyyy")
    s => validating(classOf[UnsupportedOperationException], 
                    classOf[IllegalArgumentException]) {
      format.parseDateTime(s)
    }
  }

  /**
   * Parses the same "dd MMM yyyy" form that anyToSoyData prints, and builds the formatter again
   * for each string parsed.
   */
  val toDateTimeDisplay: String => Validation[Throwable, DateTime] =
    s => validating(classOf[UnsupportedOperationException],
      classOf[IllegalArgumentException]) {
      org.scala_tools.time.Imports.DateTimeFormat.forPattern("dd MMM yyyy").parseDateTime(s)
    }

  /**
   * The parse error is discarded.
   */
  val toOptionDateTime: String => Option[DateTime] = toDateTime andThen (_.toOption)

  /**
   * The pattern is printed in UTC with a literal GMT suffix.
   */
  def httpDateFormatter = DateTimeFormat.forPattern("EEE, dd MMM Y HH:mm:ss 'GMT'").withZone(DateTimeZone.UTC)

  /**
   * A closed set of listing filters: key is the parameter identifier (None for All), name is the
   * display label, and query is the base PluginQuery.
   */
  sealed abstract class FilterBy {
    final def key: Option[String] = this match {
      case FilterBy.All => None
      case FilterBy.Featured => Some("featured")
      case FilterBy.HighestRated => Some("highest-rated")
      case FilterBy.Recent => Some("recent")
      case FilterBy.Popular => Some("popular")
      case FilterBy.TopGrossing => Some("top-grossing")
      case FilterBy.Trending => Some("trending")
      case FilterBy.ByAtlassian => Some("atlassian")
      case FilterBy.Codegeist => Some("codegeist")
    }

    final def name: String = this match {
      case FilterBy.Featured => "Staff Picked"
      case FilterBy.HighestRated => "Highest Rated"
      case FilterBy.Recent => "Recently Updated"
      case FilterBy.Popular => "Most Popular"
      case FilterBy.TopGrossing => "Top Grossing"
      case FilterBy.Trending => "Trending"
      case FilterBy.ByAtlassian => "By Atlassian"
      case FilterBy.Codegeist => "Codegeist"
      case FilterBy.All => "All"
    }

    final def query: PluginQuery = this match {
      case FilterBy.All => PluginQuery(sort = model.DefaultSort, kind = RecentlyUpdated, marketingLabels = Set.empty)
      case FilterBy.Featured => PluginQuery(sort = model.DefaultSort, kind = Shuffled, marketingLabels = Set("Featured"))
      case FilterBy.HighestRated => PluginQuery(sort = model.DefaultSort, kind = HighestRated, marketingLabels = Set.empty)
      case FilterBy.Recent => PluginQuery(sort = model.DefaultSort, kind = RecentlyUpdated, marketingLabels = Set.empty)
      case FilterBy.Popular => PluginQuery(sort = model.DefaultSort, kind = Popular, marketingLabels = Set.empty)
      // Only this case leaves sort and marketingLabels to the PluginQuery defaults.
      case FilterBy.TopGrossing => PluginQuery(kind = TopGrossing)
      case FilterBy.Trending => PluginQuery(sort = model.DefaultSort, kind = Trending, marketingLabels = Set.empty)
      case FilterBy.ByAtlassian => PluginQuery(sort = model.DefaultSort, kind = ByAtlassian, marketingLabels = Set.empty)
      // Same kind as Featured; only the marketing label differs.
      case FilterBy.Codegeist => PluginQuery(sort = model.DefaultSort, kind = Shuffled, marketingLabels = Set("codegeist2012"))
    }
  }

  object FilterBy {
    case object All extends FilterBy
    case object Featured extends FilterBy
    case object HighestRated extends FilterBy
    case object Recent extends FilterBy
    case object Popular extends FilterBy
    case object TopGrossing extends FilterBy
    case object Trending extends FilterBy
    case object ByAtlassian extends FilterBy
    case object Codegeist extends FilterBy
  }

  /**
   * Names not matched here pass through unchanged.
   */
  def convertLegacyCategory(category: String): String = {
    category match {
      case "Requirements Management" => "Requirements"
      case "Worklog and Time Tracking" => "Worklog & Time-tracking"
      case "Tasks" => "Build, Release & Deploy"
      case c => c
    }
  }

  /**
   * A missing parameter succeeds with None, while a given key yields whatever findByKey gives,
   * wrapped in Some, so an unknown key can be told apart from no key at all.
   */
  def getApplication[C : ApplicationStore](params: Map[String, String]): Kleisli[OptionIO, C, Option[Application]] =
    params.get("application") match {
      case Some(ak) =>
        ApplicationStore[C].findByKey(ak) map { application => some(application) }
      case None =>
        pointK[OptionIO, C, Option[Application]](None)
    }

  /**
   * Only the first value is used, and a non-numeric one throws NumberFormatException from toLong.
   */
  def getBuildNumber(params: Map[String, Seq[String]]) =
    params.get("buildNumber") flatMap {
      _.headOption map { n => model.Application.BuildNumber(n.toLong) }
    }
  
  /**
   * If "category" is present, "label" is ignored entirely. Values are trimmed, mapped from legacy
   * names, blanks dropped and duplicates merged; for example, Seq(" Tasks ", "") gives Set("Build,
   * Release & Deploy").
   */
  def getCategory(params: Map[String, Seq[String]]): Set[String] =
    (params.get("category") orElse params.get("label"))
      .map(_ map { l => convertLegacyCategory(l.trim) } filter { !_.isEmpty } toSet)
      .getOrElse(Set.empty)

  /**
   * Only the first value is parsed, and one that Cost.parse rejects gives None.
   */
  def getCost(params: Map[String, Seq[String]]) =
    params.get("cost").flatMap(_.headOption.flatMap(Cost.parse))

  /**
   * Approval status is always set to approved, whatever the filter's query had.
   */
  def pluginQueryFrom(filter: FilterBy, params: Map[String, Seq[String]]): PluginQuery =
    filter.query.copy(
      approvalStatus = Some(PluginApproved),
      buildNum = getBuildNumber(params),
      cost = getCost(params),
      categories = getCategory(params)
    )

  /**
   * Non-numeric values throw from toInt. A limit from the parameters is capped at
   * QueryBounds.maxLimit but defaultLimit is not, and neither offset nor limit has a lower bound.
   */
  def boundsFrom(params: Map[String, String], defaultLimit: Int = QueryBounds.defaultLimit): QueryBounds = {
    val offset = params.get("offset").map(_.toInt) getOrElse 0
    val limit = params.get("limit").map(_.toInt.min(QueryBounds.maxLimit)) getOrElse defaultLimit
    QueryBounds(offset, limit)
  }
}
