/*
 * Sends a password email through EmailSender to the GreenMail server shared through TestSite, then
 * reads it back. The check covers the recipient with display name, the subject and the body.
 */
package com.atlassian.marketplace.http

import com.icegreen.greenmail.util.GreenMailUtil
import org.junit.Assert._
import org.junit.Test

/** Lift sends mail only outside its test run mode: Surefire pins -Drun.mode=development (see 001_com/pom.xml). */
class EmailSenderTest {
  @Test def aMailIsReadBackFromTheSmtpServer(): Unit = {
    val smtp = com.atlassian.marketplace.TestSite.smtp
    // The server is shared, so older mail is purged; otherwise head could be some other test's
    // message.
    smtp.purgeEmailFromAllMailboxes()
    val ctx = EmailSenderContext.init(EmailConfig(port = Some(smtp.getSmtp.getPort)))
    EmailSender[EmailSenderContext].sendPacEmail("ann@example.com", Some("Ann"), Some("Your password"), Some("s3cret"))
      .run(ctx).unsafePerformIO()
    assertTrue(smtp.waitForIncomingEmail(10000, 1))
    val m = smtp.getReceivedMessages.head
    assertEquals(("Ann <ann@example.com>", "Your password", "s3cret"),
      (m.getAllRecipients.head.toString, m.getSubject, GreenMailUtil.getBody(m).trim))
  }
}
