// Stands in for the server's REST API version 2 (rest/2.0-beta/), which 001_com doesn't serve, as far as 002_client's v2
// client calls it; it answers from the products (each with its versions) held in memory, as given at start:
// /            the root: its `products` link.
// /products    a page of products (`offset`, `limit`, 10 if none given) with their total `count` and `next`/`prev` links,
//              kept if their `paymentModel` is one of those given and, with `application`, `applicationBuild` or `hosting`,
//              if a version has a compatibility that suits them (as the client's VersionCompatibility reads it); with
//              `withVersion`, each embeds the latest version that suits. Its links hold the templates the client fills in:
// /products/key/{productKey}  a product, under the same query (404 if unknown or if the query leaves it out);
// .../latest, .../build/{buildNumber}, .../name/{versionName}  a version of the product (404 if unknown).
package stubs.v2

import com.sun.net.httpserver.HttpServer
import java.net.{ InetSocketAddress, URLEncoder }
import net.liftweb.json._
import net.liftweb.json.JsonDSL._
import stubs.services.Services.{ route, Rq }

/** `products` is `[{"key", "name", "paymentModel", "versions": [{"name", "buildNumber", "compatibilities":
  * [{"application", "minBuild", "maxBuild", "cloud"}]}]}]`; every field is served as given. */
class RestV2(products: JValue) {
  val base = "/rest/2.0-beta/"
  val templates = List("byKey" -> "", "latestVersion" -> "/latest", "versionByBuild" -> "/build/{buildNumber}",
    "versionByName" -> "/name/{versionName}")

  def str(j: JValue) = j match { case JString(v) => v case _ => "" }
  def build(v: JValue) = v \ "buildNumber" match { case JInt(n) => n case _ => BigInt(0) }
  def link(href: String): JObject = "href" -> href
  def links(ls: List[(String, JValue)]) = JObject(List(JField("_links", JObject(ls.map(l => JField(l._1, l._2))))))

  def suits(v: JValue, r: Rq) = List("application", "applicationBuild", "hosting").forall(r.get(_).isEmpty) ||
    (v \ "compatibilities").children.exists { c =>
      r.get("application").forall(_ == str(c \ "application")) && (r.get("hosting") match {
        case Some("cloud") => c \ "cloud" == JBool(true)
        case h => r.get("applicationBuild").map(BigInt(_)).fold(h.isEmpty || c \ "minBuild" != JNothing) { b =>
          (c \ "minBuild", c \ "maxBuild") match { case (JInt(lo), JInt(hi)) => lo <= b && b <= hi case _ => false } }
      })
    }

  def versions(p: JValue, r: Rq) = (p \ "versions").children.filter(suits(_, r)).sortBy(-build(_))

  def kept(p: JValue, r: Rq) = {
    val models = r.params.collect { case ("paymentModel", m) => m }
    (models.isEmpty || models.contains(str(p \ "paymentModel"))) && versions(p, r).nonEmpty
  }

  def version(key: String, v: JValue) = v merge links(List("self" -> link(base + "products/key/" + key + "/build/" + build(v))))

  def product(p: JValue, r: Rq) = {
    val key = str(p \ "key")
    val shown = JObject(p.asInstanceOf[JObject].obj.filter(_.name != "versions")) merge
      links(List("self" -> link(base + "products/key/" + key)))
    if (r.get("withVersion") == Some("true")) shown ~ ("_embedded" -> ("version" -> version(key, versions(p, r).head)))
    else shown
  }

  def page(r: Rq) = {
    val hits = products.children.filter(kept(_, r))
    val (off, lim) = (r.get("offset").fold(0)(_.toInt), r.get("limit").fold(10)(_.toInt))
    def at(o: Int) = link(base + "products?" + (("offset" -> o.toString) :: ("limit" -> lim.toString) ::
      r.params.filterNot(p => p._1 == "offset" || p._1 == "limit")).map(p => p._1 + "=" + URLEncoder.encode(p._2, "UTF-8")).mkString("&"))
    links(templates.map(t => t._1 -> (link(base + "products/key/{productKey}" + t._2) ~ ("templated" -> true))) ++
      (if (lim > 0 && off + lim < hits.size) List("next" -> at(off + lim)) else Nil) ++
      (if (off > 0) List("prev" -> at((off - lim) max 0)) else Nil)) ~
      ("_embedded" -> ("products" -> hits.slice(off, off + lim).map(product(_, r)))) ~ ("count" -> hits.size)
  }

  def start(port: Int): HttpServer = {
    val s = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0)
    route(s, base.init) { case r @ Rq("GET", path, _, _) =>
      val found: Option[JValue] = path.split('/').toList.filter(_.nonEmpty) match {
        case Nil => Some(links(List("products" -> link(base + "products"))))
        case List("products") => Some(page(r))
        case "products" :: "key" :: key :: sel => products.children.find(p => str(p \ "key") == key).flatMap { p =>
          val vs = versions(p, r)
          sel match {
            case Nil => Some(p).filter(kept(_, r)).map(product(_, r))
            case List("latest") => vs.headOption.map(version(key, _))
            case List("build", b) => vs.find(build(_) == BigInt(b)).map(version(key, _))
            case List("name", n) => vs.find(v => str(v \ "name") == n).map(version(key, _))
            case _ => None
          }
        }
        case _ => None
      }
      found.fold((404, "not found"))(j => (200, compactRender(j)))
    }
    s.start()
    s
  }
}

/** `RestV2 PORT [PRODUCTS.json]`: PRODUCTS as the class takes them. */
object RestV2 {
  def main(args: Array[String]): Unit =
    new RestV2(args.lift(1).fold(JArray(Nil): JValue)(f => parse(io.Source.fromFile(f, "UTF-8").mkString))).start(args(0).toInt)
}
