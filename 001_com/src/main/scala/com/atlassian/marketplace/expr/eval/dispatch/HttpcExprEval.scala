/*
 * Builds an evaluator that runs HttpcExpr GET and POST requests through one classic Dispatch
 * client and returns results in scalaz IO. DispatchConfig sets the connect and read timeouts, the
 * connection pool size and an optional response cache, all applied when the client is made. Each
 * response becomes an HttpcResponse with headers grouped by case-insensitive name. Connection
 * exceptions become failure values instead of escaping. Both building the client and sending a
 * request are deferred until the IO runs.
 */
package com.atlassian.marketplace.expr.eval.dispatch

import com.atlassian.marketplace.expr._
import dispatch.classic.thread.Safety
import dispatch.classic.{Request, Http, url}
import org.apache.http.HttpResponse
import org.apache.http.client.ClientProtocolException
import org.apache.http.client.HttpClient
import org.apache.http.conn.ConnectTimeoutException
import org.apache.http.impl.client.cache.CacheConfig
import org.apache.http.impl.client.cache.CachingHttpClient
import java.net.ConnectException
import scalaz.{ CaseInsensitive, Validation }
import scalaz.effect.IO
import scalaz.std.list._
import scalaz.std.map._
import scalaz.syntax.monad._
import scalaz.syntax.traverse.{ToFunctorOps => _, _}

/**
 * Timeouts are in milliseconds, so the defaults are 10 and 25 seconds; caching is on by default.
 */
sealed case class DispatchConfig(
  connectTimeout: Int = 10000,
  readTimeout: Int = 25000,
  caching: Option[DispatchCacheConfig] = Some(DispatchCacheConfig()),
  maxConnections: Int = 50
)

/**
 * maxEntrySize is the largest response body cached, in bytes.
 */
sealed case class DispatchCacheConfig(
  maxEntrySize: Int = 16384,
  maxEntries: Int = 10000
)

object HttpcExprEval {
  private[this] def newHttp(config: DispatchConfig): IO[Http with Safety] = IO {
    new Http with Safety {
      override def maxConnections: Int = config.maxConnections
      // The cache wraps the client after its timeouts are set, so cached and uncached requests
      // share the same timeouts; with caching None the plain client is used.
      override def make_client: HttpClient = {
        val http = super.make_client
        http.getParams.setParameter("http.connection.timeout", config.connectTimeout)
        http.getParams.setParameter("http.socket.timeout", config.readTimeout)
        config.caching.map { c =>
          val cacheConfig = new CacheConfig
          cacheConfig.setMaxObjectSize(c.maxEntrySize)
          cacheConfig.setMaxCacheEntries(c.maxEntries)
          new CachingHttpClient(http, cacheConfig)
        } getOrElse {
          http
        }
      }
    }
  }

  /**
   * The returned evaluator shares one Http instance across all requests.
   */
  def apply(config: DispatchConfig): IO[HttpcExprEval] = newHttp(config) map { http =>
    new HttpcExprEval {
      def apply[A](e: HttpcExpr[IO[A]]): IO[A] = e match {
        case GET(uri, f) => mkReq(url(uri.toString)) >>= f
        case POST(uri, hdrs, data, f) =>
          // Header names go back to their original spelling, and data is sent as the request body.
          mkReq((url(uri.toString).
            <:< (hdrs.map { hd => hd._1.original -> hd._2 })) << data) >>= f
      }

      private def mkReq(req: Request): IO[HttpcResult] = {
        // merges the values of all headers sharing a case-insensitive name
        def headers(res: HttpResponse): Map[CaseInsensitive[String], List[String]] =
          // Map addition joins the lists, so "Vary: a" and "vary: b" give one key mapped to
          // List("a", "b").
          res.getAllHeaders.toList.map { h =>
            Map(CaseInsensitive(h.getName) -> List(h.getValue))
          }.suml

        // A def, so the request is sent only when the IO at the next step evaluates it.
        def res: HttpcResponse = http x (req.as_str { (status, r, _, out) =>
          HttpcResponse(status, headers(r), out())
        })

        // connection failures become HttpcConnError values instead of thrown exceptions
        IO(Validation.success(res)) except {
          case pe: ClientProtocolException => Validation.failure(HttpcConnProtocolError(pe.getMessage)).point[IO]
          case e: ConnectTimeoutException => Validation.failure(HttpcConnTimeoutError).point[IO]
          case e: ConnectException => Validation.failure(HttpcConnRefusedError(e.getMessage)).point[IO]
          // Any other Throwable lands here, so this case must stay last.
          case e => Validation.failure(HttpcConnMiscError(e.getMessage)).point[IO]
        }
      }
    }
  }
}
