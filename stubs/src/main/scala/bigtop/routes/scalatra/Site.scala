// Stands in for bigtop's Scalatra binding, bigtop.routes.scalatra (no Scala 2.11 build is served): a Site binds typed
// Paths (below its contextPath and servletPath) to handlers with `path >> handler`; BigtopRoutes mounts Sites in a
// Scalatra servlet, where a request whose path one of the Site's Paths decodes runs that Path's handler.
package bigtop.routes.scalatra

import bigtop.routes.core._
import java.net.URLDecoder
import org.scalatra.{Route, RouteMatcher}
import org.scalatra.servlet.ServletBase
import org.scalatra.util.MultiMap

trait Site {
  def contextPath: List[String]
  def servletPath: List[String]

  private[scalatra] var servlet: ServletBase = _
  /** The servlet this Site is mounted in. */
  def kernel: ServletBase = servlet

  private var routes = Vector.empty[List[String] => Option[() => Any]]
  private def add[I <: HList](p: Path {type Inner = I})(f: I => Any): Unit =
    routes :+= ((in: List[String]) => p.decode(in).map(i => () => f(i)))

  implicit class Route0(p: Path {type Inner = HNil}) { def >>(f: => Any): Unit = add(p)(_ => f) }
  implicit class Route1[A](p: Path {type Inner = HCons[A, HNil]}) { def >>(f: A => Any): Unit = add(p)(i => f(i.head)) }
  implicit class Route2[A, B](p: Path {type Inner = HCons[A, HCons[B, HNil]]}) {
    def >>(f: (A, B) => Any): Unit = add(p)(i => f(i.head, i.tail.head)) }

  /** The handler of the first route whose Path decodes the segments that follow contextPath and servletPath. */
  def dispatch(segments: List[String]): Option[() => Any] = {
    val prefix = contextPath ::: servletPath
    if (segments.startsWith(prefix)) routes.view.flatMap(_(segments.drop(prefix.length))).headOption else None
  }
}

trait BigtopRoutes extends ServletBase {
  private def segments = request.getRequestURI.split("/").toList.filter(_.nonEmpty)
    .map(s => URLDecoder.decode(s.replace("+", "%2B"), "UTF-8"))
  private def matcher(site: Site): RouteMatcher = {
    site.servlet = this
    new RouteMatcher { def apply(requestPath: String) = site.dispatch(segments).map(_ => MultiMap()) }
  }
  private def handle(site: Site): Any = site.dispatch(segments).map(_()).getOrElse(pass())

  def get(site: Site): Route = get(matcher(site))(handle(site))
  // The handler's result is written first, then the action's.
  def post(site: Site)(action: => Any): Route = post(matcher(site)) { renderResponseBody(handle(site)); action }
  def put(site: Site)(action: => Any): Route = put(matcher(site)) { renderResponseBody(handle(site)); action }
  def delete(site: Site)(action: => Any): Route = delete(matcher(site)) { renderResponseBody(handle(site)); action }
}
