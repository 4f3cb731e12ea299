/*
 * Implements the client-session and Web operations against the kernel servlet's current request
 * and response. Each operation is wrapped as a Kleisli over IO that ignores the context.
 */
package com.atlassian.marketplace.http

import org.scalatra.{ScalatraServlet, halt}
import scala.collection.JavaConverters._
import scalaz.Kleisli
import scalaz.effect.IO

trait ScalatraServletWebSupport[C] extends ScalatraWebSupport[C] {
  this: ScalatraServletWebSupport[C] =>
  def kernel: ScalatraServlet

  /**
   * The by-name argument is evaluated only when the IO runs, so request access happens per run,
   * not at construction.
   */
  private def k[A](a: => A): Kleisli[IO, C, A] = Kleisli(_ => IO(a))

  implicit def ScalatraClientSession: MClientSession[({type L[A] = Kleisli[IO, C, A]})#L] =
    new MClientSession[({type L[A] = Kleisli[IO, C, A]})#L] {
      // Option turns a null attribute into None. getSession creates a session if none exists.
      def sessionGet[A](key: String) = k(Option(kernel.request.getSession.getAttribute(key)).asInstanceOf[A])
    }

  implicit def ScalatraWeb: Web[({type L[A] = Kleisli[IO, C, A]})#L] = new Web[({type L[A] = Kleisli[IO, C, A]})#L] {
    def rq = kernel.request
    def rqHeaders(header: String) = k(java.util.Collections.list(rq.getHeaders(header)).asScala.toList)
    def rqMethod = k(rq.getMethod)
    def rqParams = k(kernel.multiParams(rq).mapValues(_.toList))
    def rqPathInfo = k(kernel.requestPath(rq))
    def rqURI = k(rq.getRequestURI)
    def rqRemoteAddr = k(rq.getRemoteAddr)
    def setResponseStatus(code: Int) = k(kernel.response.setStatus(code))
    def setResponseHeader(header: String, value: String) = k(kernel.response.setHeader(header, value))
    def finishWith(status: Int, headers: List[(String, String)], entity: Option[String]) =
      // halt throws to end request handling when the IO is performed. A None entity sends an empty
      // body, and repeated header names keep only the last value through toMap.
      k(halt(status, entity.getOrElse(""), headers.toMap))
    def pass = k(org.scalatra.pass())
  }
}
