// Stands in for bigtop's bigtop.core.Url (no Scala 2.11 build is served): a URL held as scheme, host, port, decoded
// path segments and query pairs; parsed from text by java.net.URI and printed back with each part encoded.
package bigtop.core

import java.net.{URI, URLDecoder, URLEncoder}

case class Url(scheme: Option[String] = None, host: Option[String] = None, port: Option[Int] = None,
               urlPath: List[String] = Nil, urlQuery: List[(String, String)] = Nil) {
  def path: List[String] = urlPath
  def path(p: Seq[String]): Url = copy(urlPath = p.toList)
  def query: List[(String, String)] = urlQuery
  def query(q: (String, String)*): Url = copy(urlQuery = q.toList)
  def query(q: Iterable[(String, String)]): Url = copy(urlQuery = q.toList)
  def toURL: java.net.URL = new java.net.URL(toString)

  override def toString: String = {
    def form(s: String) = URLEncoder.encode(s, "UTF-8")
    scheme.fold("")(_ + "://") + host.getOrElse("") + port.fold("")(":" + _) +
      urlPath.map(s => new URI(null, null, "/" + s, null).toASCIIString.drop(1).replace("/", "%2F")).mkString("/", "/", "") +
      (if (urlQuery.isEmpty) "" else urlQuery.map { case (k, v) => form(k) + "=" + form(v) }.mkString("?", "&", ""))
  }
}

object Url {
  def apply(s: String): Url = {
    val u = new URI(s)
    def parts(raw: String, sep: String) = Option(raw).toList.flatMap(_.split(sep)).filter(_.nonEmpty)
    Url(Option(u.getScheme), Option(u.getHost), Some(u.getPort).filter(_ >= 0),
      parts(u.getRawPath, "/").map(p => URLDecoder.decode(p.replace("+", "%2B"), "UTF-8")),
      parts(u.getRawQuery, "&").map { kv =>
        val (k, v) = kv.span(_ != '=')
        (URLDecoder.decode(k, "UTF-8"), URLDecoder.decode(v.drop(1), "UTF-8"))
      })
  }
}
