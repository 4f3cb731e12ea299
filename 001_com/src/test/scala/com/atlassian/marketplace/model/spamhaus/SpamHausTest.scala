/*
 * Checks that queryBlockList, run on a SpamHausContext for the dnsbl.test zone, classifies three
 * addresses as an SBL hit, a CBL hit and no hit, in that order.
 */
package com.atlassian.marketplace.model.spamhaus

import com.atlassian.marketplace.SpamHausConfig
import org.junit.Assert._
import org.junit.Test

/** Runs with -Djdk.net.hosts.file=config/dnsbl.hosts (see 001_com/pom.xml). */
class SpamHausTest {
  @Test def listedAndUnlistedAddressesAreClassified(): Unit = {
    val ctx = SpamHausContext.init(SpamHausConfig("dnsbl.test"))
    assertEquals(List(Some(SblDataHit), Some(CblDataHit), Some(NoHit)),
      List("127.0.0.2", "192.0.2.4", "192.0.2.5").map(SpamHaus[SpamHausContext].queryBlockList(_).run(ctx).unsafePerformIO()))
  }
}
