package com.atlassian.marketplace

import com.atlassian.marketplace.context.ApplicationContext
import com.atlassian.marketplace.external.hamlet.HamletContext
import com.atlassian.marketplace.model.mongo.MongoContext
import com.icegreen.greenmail.util.{GreenMail, GreenMailUtil, ServerSetup}
import de.bwaldvogel.mongo.MongoServer
import java.net.{HttpURLConnection, ServerSocket, URL, URLEncoder}
import java.nio.file.{Files, Paths}
import net.liftweb.json.JObject
import org.eclipse.jetty.server.ServerConnector
import org.junit.Assert._
import scalaz.NonEmptyList
import scalaz.effect.IO
import stubs.mongo.MapReduceBackend

/**
 * The program as WebApp joins it (withAppContext, createServer) on a free port, with the example config pointed at the
 * stand-ins started here (MongoDB, HAMS, the services, an SMTP server) and at PostgreSQL as .ci/run starts it.
 */
object TestSite {
  /** One SMTP server for the JVM: the mailer keeps the port it first sends to. */
  lazy val smtp = returning(new GreenMail(new ServerSetup(returning(new ServerSocket(0))(_.close()).getLocalPort,
    "127.0.0.1", "smtp")))(_.start())

  def apply[A](f: TestSite => A, edit: String => String = identity, hamsTiers: JObject = JObject(Nil)): A = {
    val mongo = new MongoServer(new MapReduceBackend)
    val hams = new stubs.hams.Hams(hamsTiers).start(0)
    val services = stubs.services.Services.start(0)
    sys.props("captcha.verifyUrl") = "http://127.0.0.1:" + services.getAddress.getPort + "/captcha/verify"
    smtp.purgeEmailFromAllMailboxes()
    val solr = Files.createTempDirectory("solr")
    val file = Files.createTempFile("config", ".yml")
    Files.write(file, edit(new String(Files.readAllBytes(Paths.get("../config/marketplace.yml")), "UTF-8"))
      .replace("port: 8080", "port: 0").replace("port: 27017", "port: " + mongo.bind().getPort)
      .replace(":8091", ":" + hams.getAddress.getPort).replace(":8092", ":" + services.getAddress.getPort)
      .replace("port: 2525", "port: " + smtp.getSmtp.getPort).replace("target/solr", solr.toString).getBytes("UTF-8"))
    val config = AppConfig.parse(file.toString).unsafePerformIO
    try WebApp.withAppContext(config)(context => WebApp.createServer(config, None, context) flatMap { server => IO {
      server.start()
      try f(new TestSite(server.getConnectors()(0).asInstanceOf[ServerConnector].getLocalPort, context, smtp))
      finally server.stop()
    }}).unsafePerformIO
    finally { services.stop(0); hams.stop(0); mongo.shutdownNow(); Files.delete(file) }
  }

  case class Response(code: Int, body: String, headers: Map[String, List[String]]) {
    def header(name: String): Option[String] = headers.get(name).flatMap(_.headOption)
  }

  /** f over the store layer opened as the program opens it, with the example config, on a fresh MongoDB stand-in. */
  def withMongo[A](f: (AppConfig, HamletContext, MongoContext) => IO[A]): A = {
    val server = new MongoServer(new MapReduceBackend)
    val config = AppConfig.parse("../config/marketplace.yml").unsafePerformIO
    val mongo = config.mongo.copy(hosts = NonEmptyList("127.0.0.1" -> server.bind().getPort))
    try HamletContext.withHamletContext(config.hamlet.hams)(h => MongoContext.withMongoContext(h, mongo)(f(config, h, _))).unsafePerformIO
    finally server.shutdownNow()
  }

  /** The value of a page's form field, the form token by default. */
  def token(html: String, field: String = "atl_token"): String =
    ("name=\"" + field + "\" value=\"([^\"]+)\"").r.findFirstMatchIn(html).get.group(1)
}

class TestSite(val port: Int, val context: ApplicationContext, smtp: GreenMail) {
  /** The mails the SMTP server received, whole. */
  def mails: List[String] = smtp.getReceivedMessages.toList.map(GreenMailUtil.getWholeMessage)

  /** Whether a mail with the text comes within 10 s. */
  def mailed(text: String): Boolean = {
    for (_ <- 1 to 100 if !mails.exists(_ contains text)) Thread.sleep(100)
    mails.exists(_ contains text)
  }

  /** A browser: it keeps the cookies it is given and follows no redirect. */
  class Client(headers: (String, String)*) {
    var cookies = Map.empty[String, String]

    def send(method: String, path: String, body: Array[Byte] = null, contentType: String = null): TestSite.Response = {
      val c = new URL("http://127.0.0.1:" + port + path).openConnection.asInstanceOf[HttpURLConnection]
      c.setInstanceFollowRedirects(false)
      c.setRequestMethod(method)
      headers foreach { case (k, v) => c.setRequestProperty(k, v) }
      if (cookies.nonEmpty) c.setRequestProperty("Cookie", cookies.map { case (k, v) => k + "=" + v }.mkString("; "))
      if (body != null) {
        c.setDoOutput(true)
        Option(contentType) foreach (c.setRequestProperty("Content-Type", _))
        c.getOutputStream.write(body)
      }
      val in = if (c.getResponseCode >= 400) c.getErrorStream else c.getInputStream // GETs connect only here
      val text = if (in == null) "" else scala.io.Source.fromInputStream(in, "UTF-8").mkString
      import scala.collection.JavaConverters._
      val hs = c.getHeaderFields.asScala.collect { case (k, v) if k != null => k -> v.asScala.toList }.toMap
      hs.getOrElse("Set-Cookie", Nil) foreach { s =>
        val Array(k, v) = s.takeWhile(_ != ';').split("=", 2)
        cookies = if (v.isEmpty || s.contains("Max-Age=0")) cookies - k else cookies + (k -> v)
      }
      TestSite.Response(c.getResponseCode, text, hs)
    }

    def get(path: String) = send("GET", path)
    def form(method: String, path: String, fields: (String, String)*) = send(method, path,
      fields.map { case (k, v) => k + "=" + URLEncoder.encode(v, "UTF-8") }.mkString("&").getBytes("UTF-8"),
      "application/x-www-form-urlencoded")
    def json(method: String, path: String, body: String) = send(method, path, body.getBytes("UTF-8"), "application/json")
    /** A multipart POST of the fields and one file. */
    def upload(path: String, field: String, name: String, bytes: Array[Byte], fields: (String, String)*) = {
      val b = new java.io.ByteArrayOutputStream
      def part(n: String, more: String) = b.write(("--B\r\nContent-Disposition: form-data; name=\"" + n + "\"" + more + "\r\n\r\n").getBytes("UTF-8"))
      for ((k, v) <- fields) { part(k, ""); b.write((v + "\r\n").getBytes("UTF-8")) }
      part(field, "; filename=\"" + name + "\"")
      b.write(bytes)
      b.write("\r\n--B--\r\n".getBytes("UTF-8"))
      send("POST", path, b.toByteArray, "multipart/form-data; boundary=B")
    }
    /** The page's body, asserting it answers 200 and shows each text. */
    def page(path: String, text: String*): String = {
      val r = get(path)
      assertEquals(path + " " + r.body, 200, r.code)
      text foreach (t => assertTrue(path + " " + r.body, r.body contains t))
      r.body
    }
  }

  /** A client logged in as one of the test users, whose password is the name. */
  def login(user: String): TestSite#Client = returning(new Client)(_.form("POST", "/login", "username" -> user, "password" -> user): Unit)

  /** A client that sends HTTP Basic credentials with every request. */
  def as(user: String, password: String) = new Client("Authorization" -> ("Basic " +
    java.util.Base64.getEncoder.encodeToString((user + ":" + password).getBytes("UTF-8"))))
}
