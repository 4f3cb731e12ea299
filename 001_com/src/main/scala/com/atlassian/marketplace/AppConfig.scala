/*
 * Loads the application's YAML settings into an AppConfig and gathers every problem instead of
 * stopping at the first. parse reads and closes the file, turns a YAML syntax error into a single
 * message, and hands the loaded tree to app, wrapped in Y with an empty path. app and its helpers
 * walk the tree with Y's `/`. They build each config class by applying its curried constructor one
 * field at a time through `&`, so the errors of all fields accumulate in a ValidationNel. Each
 * field is read by a converter (str, int, bool, uri, nel), wrapped in opt or or when it may be
 * absent. Any errors found become one ConfigException raised in IO.
 */
package com.atlassian.marketplace

import scala.collection.JavaConverters._
import scalaz._
import Scalaz._
import scalaz.effect.IO
import org.yaml.snakeyaml.Yaml
import org.yaml.snakeyaml.error.YAMLException

import com.atlassian.marketplace.auth.crowd.CrowdConfig
import com.atlassian.marketplace.external.{ServiceConfig, ServiceCredentials}
import com.atlassian.marketplace.external.hamlet.HamletCacheConfig
import com.atlassian.marketplace.http.EmailConfig
import com.atlassian.marketplace.io.{File, FilePath, bracketInputStream}
import com.atlassian.marketplace.model.mongo.{MongoConfig, MongoOptions, WVal}

/**
 * The whole configuration. Only `baseUri`, `greenzone`, `crowd` and `cloudfront` may be left out.
 */
case class AppConfig(port: Int, baseUri: Option[AbsoluteURI], macBaseUri: AbsoluteURI,
  cache: Boolean, abtest: Boolean, esi: Boolean,
  hamlet: HamletConfig, answers: AnswersConfig, approvalsJira: ApprovalsJiraConfig, greenzone: Option[GreenzoneConfig],
  mongo: MongoConfig, solr: SolrConfig, akismet: AkismetConfig, crowd: Option[CrowdConfig], email: EmailConfig,
  spamhaus: SpamHausConfig, cloudfront: Option[CloudFrontConfig])

object AppConfig {
  /**
   * A failure carries a non-empty list of messages, so independent fields keep all of their errors
   * rather than only the first.
   */
  private type Checked[A] = ValidationNel[String, A]

  /**
   * Reads the YAML file: its keys are the field names of the config classes, nested as they are. A key that a
   * class gives a default may be left out. Throws a ConfigException holding every error found.
   */
  def parse(file: FilePath): IO[AppConfig] =
    // bracketInputStream closes the stream whether or not loading succeeds. validating turns only
    // a YAMLException into a failure; any other exception from reading escapes as an IO failure
    // rather than a ConfigException.
    bracketInputStream(File(file).inputStream) { in =>
      IO(validating(classOf[YAMLException])(new Yaml().load[AnyRef](in)))
    } flatMap { tree =>
      (tree.leftMap(e => NonEmptyList(e.getMessage)) flatMap (t => app(Y("", t)))).fold(
        errs => IO.throwIO(ConfigException(errs)), _.point[IO])
    }

  /** A value of the YAML tree (null when absent) and its dotted path, which each error names. */
  private case class Y(path: String, value: Any) {
    /**
     * Paths join with dots, and the root's empty path adds no leading dot: Y("", t) / "mongo" /
     * "db" has path mongo.db. A value that is not a map makes every child null, so its keys report
     * as missing or take their defaults.
     */
    def /(key: String): Y = Y(if (path.isEmpty) key else path + "." + key, value match {
      case m: java.util.Map[_, _] => m.get(key)
      case _ => null
    })
    /**
     * An absent value fails with "<path> is missing". A present value that f does not match fails
     * with "<path> must be <what>": for example, `port: abc` gives "port must be a whole number".
     */
    def as[A](what: String)(f: PartialFunction[Any, A]): Checked[A] =
      if (value == null) (path + " is missing").failNel
      else f.lift(value) toSuccess NonEmptyList(path + " must be " + what)
    /**
     * Gives None only when the value is absent. A present but invalid value still fails, so opt
     * never hides a bad entry.
     */
    def opt[A](r: Y => Checked[A]): Checked[Option[A]] = if (value == null) none[A].successNel else r(this) map (some)
    /**
     * Follows the same rule with a fallback: an absent key gives default, and a malformed one
     * still reports its error.
     */
    def or[A](default: A)(r: Y => Checked[A]): Checked[A] = opt(r) map (_ getOrElse default)
  }

  /** Applies a checked curried constructor to one more checked field, keeping the errors of both in order. */
  private implicit class Fields[A, B](f: Checked[A => B]) { def &(a: Checked[A]): Checked[B] = a ap f }
  /**
   * Lifts a plain value, here a curried constructor, into a success so that `&` can apply the
   * checked fields to it.
   */
  private def ok[A](a: A): Checked[A] = a.successNel

  private val str: Y => Checked[String] = _.as("a string") { case s: String => s }
  /**
   * Accepts only a java.lang.Integer from the YAML tree as a whole number.
   */
  private val int: Y => Checked[Int] = _.as("a whole number") { case i: Integer => i.intValue }
  private val bool: Y => Checked[Boolean] = _.as("true or false") { case b: java.lang.Boolean => b.booleanValue }
  /**
   * The value's string form is parsed, so any scalar whose text is an absolute URI passes. A
   * failed parse reports "must be an absolute URI".
   */
  private val uri: Y => Checked[AbsoluteURI] =
    _.as("an absolute URI")(Function.unlift((v: Any) => AbsoluteURI(v.toString).toOption))

  /**
   * Reads a non-empty YAML list and checks each element with r under an indexed path: element 1 of
   * mongo.hosts is read at mongo.hosts.1. An empty list fails as "must be a non-empty list" before
   * any element is checked.
   */
  private def nel[A](r: Y => Checked[A])(y: Y): Checked[NonEmptyList[A]] =
    y.as("a non-empty list") { case l: java.util.List[_] if !l.isEmpty => l.asScala.toList } flatMap { l =>
      // traverse in Validation collects the errors of every bad element, not just the first.
      l.zipWithIndex.traverse[Checked, A] { case (v, i) => r(Y(y.path + "." + i, v)) }
    } map (l => NonEmptyList(l.head, l.tail: _*))

  private def service(y: Y): Checked[ServiceConfig] =
    // The `&` chain follows ServiceConfig's parameter order. The credentials section may be left
    // out, but when it is given, both username and password are required.
    ok((ServiceConfig.apply _).curried) & uri(y / "uri") &
      (y / "credentials").opt(c => ok((ServiceCredentials.apply _).curried) & str(c / "username") & str(c / "password")) &
      int(y / "connectTimeout") & int(y / "readTimeout")

  private def mongo(y: Y): Checked[MongoConfig] = {
    // d supplies defaults for every Mongo field except username and password, which stay None when
    // absent.
    val (d, o) = (MongoConfig(), y / "options")
    val od = d.options
    // A host entry without a port takes the port of the first default host. The whole hosts list
    // falls back to d.hosts when it is absent.
    ok((MongoConfig.apply _).curried) & (y / "username").opt(str) & (y / "password").opt(str) &
      (y / "hosts").or(d.hosts)(nel(h => (str(h / "host") |@| (h / "port").or(d.hosts.head._2)(int))((_, _)))) &
      (y / "db").or(d.db)(str) &
      (ok((MongoOptions.apply _).curried) & (o / "slaveOk").or(od.slaveOk)(bool) & (o / "safe").or(od.safe)(bool) &
        (o / "fsync").or(od.fsync)(bool) & (o / "w").or(od.w)(int(_) map WVal.fromInt) &
        (o / "wtimeout").or(od.wtimeout)(int) & (o / "connectTimeout").or(od.connectTimeout)(int) &
        (o / "socketTimeout").or(od.socketTimeout)(int) & (o / "autoConnectRetry").or(od.autoConnectRetry)(bool) &
        (o / "maxPoolSize").or(od.maxPoolSize)(int) & (o / "waitQueueTimeout").or(od.waitQueueTimeout)(int) &
        (o / "socketKeepAlive").or(od.socketKeepAlive)(bool) & (o / "waitQueueMultiple").or(od.waitQueueMultiple)(int))
  }

  private def email(y: Y): Checked[EmailConfig] = {
    // d supplies defaults for every e-mail field except port, username and password, which stay
    // None when absent.
    val d = EmailConfig()
    ok((EmailConfig.apply _).curried) & (y / "host").or(d.host)(str) & (y / "port").opt(int) &
      (y / "username").opt(str) & (y / "password").opt(str) & (y / "fromAddress").or(d.fromAddress)(str) &
      (y / "fromName").or(d.fromName)(str) & (y / "bccAddress").or(d.bccAddress)(str) &
      (y / "errorAddress").or(d.errorAddress)(str) & (y / "approvalAddress").or(d.approvalAddress)(str) &
      (y / "reviewAbuseAddress").or(d.reviewAbuseAddress)(str) & (y / "contactAddress").or(d.contactAddress)(str)
  }

  private def app(y: Y): Checked[AppConfig] = {
    // c lies under hamlet, so the cache section is read at hamlet.cache.
    val (h, a, j, c) = (y / "hamlet", y / "answers", y / "approvalsJira", y / "hamlet" / "cache")
    val hd = HamletCacheConfig()
    // Fields are applied in AppConfig's parameter order. Because the constructor is curried,
    // swapping two fields of the same type, such as cache and abtest, would exchange their values
    // without any error. Solr is remote when solr.uri is present; otherwise it needs solr.home,
    // and it reports "solr.home is missing" when neither key is set.
    ok((AppConfig.apply _).curried) & int(y / "port") & (y / "baseUri").opt(uri) & uri(y / "macBaseUri") &
      bool(y / "cache") & bool(y / "abtest") & bool(y / "esi") &
      (ok((HamletConfig.apply _).curried) & service(h / "hams") & (ok((HamletCacheConfig.apply _).curried) &
        (c / "cacheMaxSize").or(hd.cacheMaxSize)(int) & (c / "cacheMaxAgeMinutes").or(hd.cacheMaxAgeMinutes)(int))) &
      (ok((AnswersConfig.apply _).curried) & service(a / "answers") & uri(a / "webUri")) &
      (ok((ApprovalsJiraConfig.apply _).curried) & service(j / "jira") & str(j / "projectKey") & str(j / "issueType") &
        str(j / "securityLevel") & uri(j / "webUri")) &
      (y / "greenzone").opt(g => ok((GreenzoneConfig.apply _).curried) & str(g / "host") & int(g / "port") &
        str(g / "db") & str(g / "username") & str(g / "password")) &
      mongo(y / "mongo") &
      (y / "solr" |> (s => if ((s / "uri").value != null) uri(s / "uri") map (RemoteSolrConfig(_): SolrConfig)
                           else str(s / "home") map (EmbeddedSolrConfig(_)))) &
      (service(y / "akismet" / "akismet") map (AkismetConfig(_))) &
      (y / "crowd").opt(r => ok((CrowdConfig.apply _).curried) & uri(r / "baseUri") & str(r / "application") &
        str(r / "password")) &
      email(y / "email") &
      (str(y / "spamhaus" / "baseZone") map (SpamHausConfig(_))) &
      (y / "cloudfront").opt(f => uri(f / "baseUri") map (CloudFrontConfig(_)))
  }
}
