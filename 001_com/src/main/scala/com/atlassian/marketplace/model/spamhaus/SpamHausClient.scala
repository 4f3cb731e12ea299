package com.atlassian.marketplace.model.spamhaus

import scalaz._
import Scalaz._
import effect.IO
import com.atlassian.marketplace.SpamHausConfig
import java.net.UnknownHostException
import java.net.InetAddress

case class SpamHausClient(config: SpamHausConfig) {

  /**
   * Maps the address a listed name resolves to onto a return code. Any address not matched here
   * becomes UnknownDataHit.
   */
  private def doQuery(name: String): IO[Validation[String, SpamHausReturnCode]] = {
    IO {
      (InetAddress.getByName(name).getHostAddress() match {
        case "127.0.0.2"  ⇒ SblDataHit
        case "127.0.0.3"  ⇒ SblCssDataHit
        case "127.0.0.4"  ⇒ CblDataHit
        case "127.0.0.5"  ⇒ NjablDataHit
        case "127.0.0.10" ⇒ IspDataHit
        case "127.0.0.11" ⇒ SpamHausDataHit
        case addr: String ⇒ UnknownDataHit(addr)
        case _            ⇒ NoHit
      }).success
    } except {
      // An unresolvable name means the IP is not listed, so this is a successful NoHit rather than
      // a Failure.
      case _: UnknownHostException ⇒ NoHit.success.point[IO]
      case e: Throwable            ⇒ "Error looking up host name %s: %s: %s".format(name, e.getClass().getName(), e.getMessage()).fail.point[IO]
    }
  }

  /**
   * This method calls out to the SpamHaus DNSBL service to attempt to
   * query the ipAddr - for more information check out:
   * <code>http://www.spamhaus.org/</code>
   *
   * @param ipAddr - the IP Address to check
   * @return - IO[Validation[String, SpamHausReturnCode]] the result in the context of IO.  If the operation
   *         fails we will get a Failure where the error message will be in String.  If it is successful we will
   *         get a Success holding the SpamHausReturnCode, which is NoHit if the ipAddr is not found in the DNSBL
   *         - see SpamHausReturnCode for more details.
   */
  def queryBlockList(ipAddr: String): IO[Validation[String, SpamHausReturnCode]] = {
    for {
      reversed ← SpamHausContext.reverseIPAddr(ipAddr)
      returnCode ← reversed.map(_ + "." + config.baseZone).fold(f ⇒ f.fail.point[IO], s ⇒ doQuery(s))
    } yield (returnCode)
  }
}
