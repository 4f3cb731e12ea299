/*
 * Reads the example config the way the program reads its command line and checks the settings it
 * yields, then plants two mistakes in a copy of that file and checks that parsing fails with both
 * of them reported together in one ConfigException. Both tests resolve the example through a path
 * relative to the working directory.
 */
package com.atlassian.marketplace

import com.atlassian.marketplace.external.hamlet.HamletCacheConfig
import com.atlassian.marketplace.model.mongo.{MongoConfig, MongoOptions, WVal}
import java.nio.file.{Files, Paths}
import org.junit.Assert._
import org.junit.Test
import scalaz.ImmutableArray

class AppConfigTest {
  val example = "../config/marketplace.yml"

  @Test def theExampleConfigIsTheOneTheProgramReads(): Unit = {
    // Args.configFile takes the path from the "--config=" argument and flatMap chains the parse
    // onto it, so nothing is read until unsafePerformIO runs the combined IO.
    val c = Args.configFile(ImmutableArray.fromArray(Array("--config=" + example))).flatMap(AppConfig.parse).unsafePerformIO()
    assertEquals(8080, c.port)
    assertEquals(AbsoluteURI("http://127.0.0.1:8080/").toOption, c.baseUri)
    assertEquals(Some("127.0.0.1"), c.greenzone.map(_.host))
    assertEquals(MongoConfig(options = MongoOptions(safe = true, w = WVal.Safe, connectTimeout = 10000)), c.mongo)
    assertEquals(HamletCacheConfig(), c.hamlet.cache)
    assertEquals(EmbeddedSolrConfig("target/solr"), c.solr)
    assertEquals((Some(2525), "127.0.0.1"), (c.email.port, c.email.host))
    assertEquals(None, c.crowd)
  }

  @Test def everyMistakeIsReported(): Unit = {
    val text = new String(Files.readAllBytes(Paths.get(example)), "UTF-8")
    val bad = Files.createTempFile("config", ".yml")
    // The two edits are independent: port gets a word instead of a number and macBaseUri loses its
    // scheme, and the expected list keeps them in that order.
    Files.write(bad, text.replace("port: 8080", "port: eighty").replace("macBaseUri: http:", "macBaseUri: ").getBytes("UTF-8"))
    // fail() only runs when parsing succeeds, and its AssertionError is not matched by the
    // ConfigException case; finally deletes the temporary file on either path.
    try { AppConfig.parse(bad.toString).unsafePerformIO(); fail() } catch {
      case ConfigException(errs) => assertEquals(List("port must be a whole number", "macBaseUri must be an absolute URI"), errs.list)
    } finally Files.delete(bad)
  }
}
