// Stands in for the outside HTTP services the server calls, each under its own path of one port on 127.0.0.1, and for
// the mail server. What it is sent is held in memory (one handler thread, so no locking):
// /answers  the questions site: POST /questions holds a question; GET /search/ finds held ones by every `tag` and a
//           `query` word in the title, paged by `offset` and `limit`.
// /jira     the approvals issue tracker: POST /api/2/user holds a user; GET /api/2/user/search?username= finds users
//           whose name or e-mail starts with it; POST /api/2/issue gives keys in sequence per project (400 without
//           project or summary, or with a reporter it doesn't hold).
// /akismet  the spam check: POST /1.1/comment-check answers true for the documented test author viagra-test-123.
// /captcha  the captcha library's verify POST: the right response to a challenge is the challenge itself.
// /mac      the mac proxy's target: answers with the method, path, parameters and body it was sent.
// /mail     the mails the SMTP server (GreenMail, second port) received, whole.
package stubs.services

import com.icegreen.greenmail.util.{GreenMail, GreenMailUtil, ServerSetup}
import com.sun.net.httpserver.{HttpExchange, HttpHandler, HttpServer}
import java.net.{InetSocketAddress, URLDecoder}
import net.liftweb.json._
import net.liftweb.json.JsonDSL._
import scala.collection.mutable

/** Usage: Services PORT SMTP_PORT. */
object Services {
  def main(args: Array[String]): Unit = {
    val mail = new GreenMail(new ServerSetup(args(1).toInt, "127.0.0.1", "smtp"))
    mail.start()
    route(start(args(0).toInt), "/mail") {
      case _ => (200, mail.getReceivedMessages.map(GreenMailUtil.getWholeMessage).mkString("\n\n"))
    }
  }

  case class Rq(method: String, path: String, params: List[(String, String)], body: String) {
    def get(k: String): Option[String] = params.collectFirst { case (`k`, v) => v }
  }

  def start(port: Int): HttpServer = {
    val s = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0)
    val questions, users = mutable.Buffer[JValue]()
    val issues = mutable.Buffer[String]()
    def str(j: JValue) = j match { case JString(v) => v case _ => "" }

    route(s, "/answers") {
      case Rq("POST", "/questions", _, b) =>
        val q = parse(b).asInstanceOf[JObject]
        val now = new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new java.util.Date)
        questions += (if (q \ "added_at" == JNothing) q ~ ("added_at" -> now) else q)
        (201, compactRender(questions.last))
      case r @ Rq("GET", "/search/", p, _) =>
        val hits = questions.filter(q => p.forall {
          case ("tag", t) => (q \ "tags").children contains JString(t)
          case ("query", w) => str(q \ "title").toLowerCase contains w.toLowerCase
          case _ => true })
        val (off, lim) = (r.get("offset").fold(0)(_.toInt), r.get("limit").fold(10)(_.toInt))
        (200, compactRender(("meta" -> ("total" -> hits.size) ~ ("limit" -> lim) ~ ("offset" -> off)) ~
          ("results" -> hits.slice(off, off + lim).toList)))
    }
    route(s, "/jira") {
      case Rq("POST", "/api/2/user", _, b) => users += parse(b); (201, b)
      case r @ Rq("GET", "/api/2/user/search", _, _) =>
        val w = r.get("username").getOrElse("").toLowerCase
        val found = users.filter(u => List("name", "emailAddress").exists(f => str(u \ f).toLowerCase startsWith w))
        (200, compactRender(JArray(found.toList)))
      case Rq("POST", "/api/2/issue", _, b) =>
        val f = parse(b) \ "fields"
        val (project, reporter) = (str(f \ "project" \ "key"), f \ "reporter" \ "name")
        val errors = List("project" -> project.isEmpty, "summary" -> str(f \ "summary").isEmpty,
          "reporter" -> (reporter != JNothing && !users.exists(_ \ "name" == reporter))
        ).collect { case (k, true) => k -> (k + " is not valid") }
        if (errors.nonEmpty) (400, compactRender("errors" -> errors.toMap))
        else {
          issues += project
          (201, compactRender(("id" -> (10000 + issues.size).toString) ~ ("key" -> (project + "-" + issues.count(_ == project)))))
        }
    }
    route(s, "/akismet") {
      case r @ Rq("POST", "/1.1/comment-check", _, _) => (200, (r.get("comment_author") == Some("viagra-test-123")).toString)
    }
    route(s, "/captcha") {
      case r @ Rq("POST", "/verify", _, _) =>
        val right = r.get("response").exists(a => a.nonEmpty && r.get("challenge") == Some(a))
        (200, if (right) "true\nsuccess" else "false\nincorrect-captcha-sol")
    }
    route(s, "/mac") { case Rq(m, path, p, b) =>
      val params = JObject(p.map { case (k, v) => JField(k, JString(v)) })
      (200, compactRender(("method" -> m) ~ ("path" -> path) ~ ("params" -> params) ~ ("body" -> b)))
    }
    s.start()
    s
  }

  /** Serves `f` under `prefix`, with the query's and a form body's parameters; what `f` doesn't answer is a 404. */
  def route(s: HttpServer, prefix: String)(f: PartialFunction[Rq, (Int, String)]): Unit =
    s.createContext(prefix, new HttpHandler {
      def handle(x: HttpExchange): Unit = {
        def params(q: String) = Option(q).toList.flatMap(_.split("&")).filter(_.nonEmpty)
          .map(_.split("=", 2).map(URLDecoder.decode(_, "UTF-8"))).map(a => a(0) -> a.lift(1).getOrElse(""))
        val body = scala.io.Source.fromInputStream(x.getRequestBody, "UTF-8").mkString
        val form = Option(x.getRequestHeaders.getFirst("Content-Type")).exists(_ contains "form-urlencoded")
        val rq = Rq(x.getRequestMethod, x.getRequestURI.getPath.stripPrefix(prefix),
          params(x.getRequestURI.getRawQuery) ++ params(if (form) body else null), body)
        val (status, out) =
          try f.applyOrElse(rq, (_: Rq) => (404, "not found")) catch { case e: Exception => (400, e.toString) }
        val bytes = out.getBytes("UTF-8")
        val json = out.startsWith("{") || out.startsWith("[")
        x.getResponseHeaders.set("Content-Type", if (json) "application/json" else "text/plain")
        x.sendResponseHeaders(status, if (bytes.isEmpty) -1 else bytes.length)
        x.getResponseBody.write(bytes)
        x.close()
      }
    })
}
