/*
 * Cleans user-supplied HTML with AntiSamy under a classpath policy, returning the cleaned markup
 * as a success or the exception's message as a failure.
 */
package com.atlassian.marketplace.http.site

import org.owasp.validator.html.{AntiSamy, Policy}
import org.slf4j.LoggerFactory
import scalaz._
import scalaz.Scalaz._

/**
 * Interface to AntiSamy
 */
trait ContentSanitizer

object ContentSanitizer {
  val logger = LoggerFactory.getLogger(classOf[ContentSanitizer])

  def sanitize(s: String): Validation[String, String] =
    try {
      antisamy.scan(s).getCleanHTML.success[String]
    } catch {
      case e: Throwable =>
        logger.error("Error scanning input with AntiSamy (%s):".format(s), e)
        e.getMessage.fail[String]
    }

  /**
   * Built lazily on the first sanitize call, inside its try, so policy-loading errors also become
   * failures.
   */
  private lazy val antisamy = new AntiSamy(policy)

  private lazy val policy = Policy.getInstance(getClass.getClassLoader.getResource("antisamy-policy.xml"))
}
