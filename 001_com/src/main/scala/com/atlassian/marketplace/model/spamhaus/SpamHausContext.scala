/*
 * Wraps a SpamHausClient as the context for the implicit SpamHaus instance, and reverses IP
 * addresses to build blocklist names. init turns a config into a context. The instance runs client
 * calls and logs each Failure before turning the result into an Option, so callers see None.
 */
package com.atlassian.marketplace.model.spamhaus

import scalaz._
import Scalaz._
import effect.IO
import org.slf4j.LoggerFactory
import com.atlassian.marketplace.SpamHausConfig
import java.net.InetAddress

object SpamHausContext {

  val logger = LoggerFactory.getLogger(classOf[SpamHausContext])

  def reverseIPAddr(ipAddr: String): IO[Validation[String, String]] =
    IO {
      InetAddress.getByAddress(InetAddress.getByName(ipAddr).getAddress().reverse).getHostAddress().success
    } except {
      case e: Throwable ⇒
        IO("Error reversing IP Address: %s: %s".format(e.getClass().getName(), e.getMessage()).fail)
    }

  def init(config: SpamHausConfig) = new SpamHausContext(SpamHausClient(config))

  implicit val SpamHausImpl: SpamHaus[SpamHausContext] = new SpamHaus[SpamHausContext] {
    private def wrapClient[T](call: SpamHausClient ⇒ IO[Validation[String, T]], desc: ⇒ String) = Kleisli[IO, SpamHausContext, Option[T]] {
      (ctx: SpamHausContext) ⇒
        for {
          result ← call(ctx.client)
          // The logging is a step inside IO, so it happens each time the Kleisli is run, not when
          // it is built.
          _ ← IO {
            result.fold(
              err ⇒ logger.error("Unexpected SpamHaus error for %s: %s".format(desc, err)),
              a ⇒ ()
            )
          }
        } yield (result.toOption)
    }

    def queryBlockList(ipAddr: String): Kleisli[IO, SpamHausContext, Option[SpamHausReturnCode]] =
      wrapClient(client ⇒ client.queryBlockList(ipAddr), "queryBlockList(%s)".format(ipAddr))
  }
}
case class SpamHausContext(client: SpamHausClient)
