// Stands in for HAMS, the billing service the server's hamlet client (001_com external/hamlet) calls under /1.0/:
// vendors, add-ons with their products and pricing, revenue shares, licence imports, licence and customer look-ups,
// contacts. Everything is held in memory. It answers unpaid: no licence exists until a caller imports one.
// Application price tiers (which add-on prices refer to by id) are its only start data.
package stubs.hams

import java.net.{ InetAddress, InetSocketAddress }
import com.sun.net.httpserver.{ HttpExchange, HttpHandler, HttpServer }
import net.liftweb.json._
import net.liftweb.json.JsonDSL._
import scala.collection.mutable

class Hams(tiers: JObject) {
  case class Fail(code: Int, text: String) extends Exception(text)
  val vendors, revShares, addOns, contacts, licences = mutable.LinkedHashMap[String, JValue]()
  val pricing = mutable.Map(tiers.obj.map(f => f.name -> f.value): _*)
  val date = new java.text.SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ")

  def need(ok: Boolean, text: => String) = if (!ok) throw Fail(400, text)
  def held(m: mutable.Map[String, JValue], k: String) = m.getOrElse(k, throw Fail(404, k + " not found"))
  def str(j: JValue, f: String) = (j \ f) match { case JNothing | JNull => ""; case v => v.values.toString }
  def body(b: String, fields: String*) = {
    val j = parseOpt(b).getOrElse(throw Fail(400, "invalid JSON"))
    fields.foreach(f => need(f.split('.').foldLeft(j)(_ \ _) != JNothing, "missing " + f))
    j
  }

  def addOn(k: Option[String], b: String) = {
    val a = body(b, "key", "name", "parent", "vendorId", "pricing")
    val key = str(a, "key")
    k.fold(need(!addOns.contains(key), key + " exists"))(held(addOns, _))
    need(k.forall(_ == key), "key differs from path")
    need(vendors.contains(str(a, "vendorId")), "unknown vendor " + str(a, "vendorId"))
    val ts = pricing.getOrElse(str(a, "parent"), throw Fail(400, "no pricing for " + str(a, "parent"))) \ "item"
    val items = (a \ "pricing").children.map { i =>
      val t = ts.children.find(_ \ "id" == i \ "id").getOrElse(throw Fail(400, "unknown price tier " + str(i, "id")))
      t merge JObject(List(JField("usdAmount", i \ "usdAmount")))
    }
    val old = pricing.get(key).filter(_ \ "item" == JArray(items))
    addOns(key) = a
    pricing(key) = ("item" -> items) ~ ("expertDiscountOptOut" -> a \ "expertDiscountOptOut") ~ ("parent" -> str(a, "parent")) ~
      ("lastModified" -> old.fold(date.format(new java.util.Date): JValue)(_ \ "lastModified"))
  }

  def product(k: String): JValue = addOns.get(k).fold(JNothing: JValue) { a =>
    ("key" -> k) ~ ("name" -> a \ "name") ~ ("description" -> a \ "description") ~ ("parent" -> product(str(a, "parent")))
  }

  def entry(l: JValue) = {
    val c = List("Name" -> (str(l, "firstName") + " " + str(l, "lastName")), "Email" -> str(l, "email"), "Phone" -> "")
    JObject((List("sen", "organisationName", "licenseType", "renewalAction").map(f => f -> str(l, f)) ++
      List("technicalContactAddress1" -> "address1", "technicalContactAddress2" -> "address2", "technicalContactCity" -> "city",
        "technicalContactState" -> "state", "technicalContactPostcode" -> "postcode", "technicalContactCountry" -> "isoCountryCode",
        "startDate" -> "startDate", "endDate" -> "endDate", "addOnKey" -> "key").map(f => f._1 -> str(l, f._2)) ++
      c.map(f => ("technicalContact" + f._1) -> f._2) ++ c.map(f => ("billingContact" + f._1) -> f._2) ++
      List("product" -> str(addOns(str(l, "key")), "name"), "edition" -> (str(l, "users") + " Users"))).map(f => JField(f._1, f._2)))
  }

  def detail(l: JValue) =
    ("key" -> str(l, "key")) ~ ("license" -> str(l, "licenseKey")) ~ ("date" -> str(l, "startDate")) ~ ("purchaser" -> str(l, "organisationName"))

  /** Answers a call: status, JSON or text body, ETag. */
  def answer(m: String, path: List[String], q: Map[String, String], b: => String): (Int, String, Option[String]) = {
    def ok(j: JValue) = (200, compact(render(j)), None)
    val done = (200, "", None)
    try { (m, path) match {
      case ("GET", "private" :: "vendor" :: id :: Nil) => ok(held(vendors, id))
      case ("POST", "private" :: "vendor" :: Nil) =>
        val v = body(b, "id", "name", "address.address1", "address.isoCountryCode")
        need(!vendors.contains(str(v, "id")), "vendor " + str(v, "id") + " exists"); vendors(str(v, "id")) = v; done
      case ("PUT", "private" :: "vendor" :: id :: Nil) =>
        held(vendors, id); val v = body(b, "id", "name", "address.address1", "address.isoCountryCode")
        need(str(v, "id") == id, "id differs from path"); vendors(id) = v; done
      case ("GET", "private" :: "vendor" :: id :: "license" :: Nil) =>
        held(vendors, id); val max = q.get("maxResults").fold(100)(_.toInt)
        val ls = licences.values.filter(l => str(addOns(str(l, "key")), "vendorId") == id && q.get("startDateFrom").forall(str(l, "startDate") >= _))
        ok(("id" -> id.toLong) ~ ("count" -> ls.size) ~ ("offset" -> 0) ~ ("maxResults" -> max) ~ ("license" -> ls.take(max).toList.map(entry)))
      case ("GET", "private" :: "vendor" :: id :: "atlassianRevSharePercentage" :: Nil) => ok(held(revShares, id))
      case ("PUT", "private" :: "vendor" :: id :: "atlassianRevSharePercentage" :: Nil) =>
        held(vendors, id); val r = body(b, "id", "atlassianRevSharePercentage")
        need(str(r, "id") == id && (0 to 100).map(_.toString).contains(str(r, "atlassianRevSharePercentage")), "invalid revenue share")
        revShares(id) = r; done
      case ("GET", "private" :: "product" :: k :: Nil) => held(addOns, k); ok(product(k))
      case ("GET", "private" :: "product" :: k :: "pricing" :: Nil) => ok(held(pricing, k))
      case ("POST", "private" :: "addon" :: Nil) => addOn(None, b); done
      case ("PUT", "private" :: "addon" :: k :: Nil) => addOn(Some(k), b); done
      case ("POST", "private" :: "addon" :: k :: ("enable" | "disable") :: Nil) => held(addOns, k); done
      case ("POST", "private" :: "license" :: k :: "import" :: Nil) =>
        held(addOns, k)
        val l = body(b, "id", "firstName", "lastName", "email", "organisationName", "isoCountryCode", "startDate", "endDate", "licenseType", "users")
        val old = licences.values.find(str(_, "id") == str(l, "id"))
        val n = old.getOrElse { val sen = "SEN-" + (1000001 + licences.size)
          val n = l merge (("sen" -> sen) ~ ("key" -> k) ~ ("licenseKey" -> java.util.UUID.randomUUID.toString)); licences(sen) = n; n }
        (if (old.isDefined) 409 else 200, compact(render(("id" -> str(n, "id")) ~ ("sen" -> str(n, "sen")) ~ ("licenseKey" -> str(n, "licenseKey")))), None)
      case ("GET" | "HEAD", "public" :: "license" :: sen :: Nil) =>
        val j = ("license" -> detail(held(licences, sen))) ~ ("addons" -> JArray(Nil))
        val (s, t, _) = ok(j); (s, t, Some("\"" + t.hashCode.toHexString + "\""))
      case ("GET", "private" :: "customer" :: "search" :: s :: Nil) =>
        ok(JArray(licences.values.filter(l => List("sen", "email", "organisationName").exists(str(l, _).toLowerCase contains s.toLowerCase)).map { l =>
          val a = addOns(str(l, "key"))
          ("sen" -> str(l, "sen")) ~ ("purchaseDate" -> str(l, "startDate")) ~ ("expiryDate" -> str(l, "endDate")) ~
            ("organisation" -> str(l, "organisationName")) ~ ("techEmail" -> str(l, "email")) ~ ("product" -> str(a, "name")) ~
            ("productKey" -> str(l, "key")) ~ ("parentProduct" -> str(a, "parent")) ~
            ("status" -> (if (str(l, "endDate") >= date.format(new java.util.Date)) "active" else "expired")) ~
            ("licenseType" -> str(l, "licenseType")) ~ ("marketplaceAddOn" -> true) ~ ("enterprise" -> (l \ "enterprise" == JBool(true))) ~
            ("hosted" -> false) ~ ("evaluation" -> str(l, "licenseType").equalsIgnoreCase("evaluation"))
        }.toList))
      case ("POST", "public" :: "contact" :: Nil) =>
        val c = body(b, "firstName", "lastName", "email")
        need(!contacts.contains(str(c, "email")), "contact " + str(c, "email") + " exists"); contacts(str(c, "email")) = c; done
      case _ => throw Fail(404, "not found")
    }} catch { case Fail(s, t) => (s, t, None); case _: NumberFormatException => (400, "invalid number", None) }
  }

  def start(port: Int): HttpServer = {
    val s = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress, port), 0)
    s.createContext("/1.0/", new HttpHandler { def handle(x: HttpExchange) = {
      val u = x.getRequestURI
      val q = Option(u.getRawQuery).toList.flatMap(_.split('&')).map(_.split("=", 2).map(java.net.URLDecoder.decode(_, "UTF-8")))
        .collect { case Array(k, v) => k -> v }.toMap
      val (s, t, tag) = answer(x.getRequestMethod, u.getPath.split('/').toList.drop(2), q, io.Source.fromInputStream(x.getRequestBody, "UTF-8").mkString)
      val out = t.getBytes("UTF-8")
      tag.foreach(x.getResponseHeaders.set("ETag", _))
      x.getResponseHeaders.set("Content-Type", if (s == 200 || s == 409) "application/json" else "text/plain")
      x.sendResponseHeaders(s, if (x.getRequestMethod == "HEAD" || out.isEmpty) -1 else out.length)
      if (x.getRequestMethod != "HEAD") x.getResponseBody.write(out)
      x.close()
    }})
    s.start(); s
  }
}

/** `Hams PORT [TIERS.json]`: TIERS is `{"appKey": {"item": [price tiers], ...}}`, the applications' pricing. */
object Hams {
  def main(args: Array[String]): Unit =
    new Hams(args.lift(1).fold(JObject(Nil))(f => parse(io.Source.fromFile(f, "UTF-8").mkString).asInstanceOf[JObject])).start(args(0).toInt)
}
