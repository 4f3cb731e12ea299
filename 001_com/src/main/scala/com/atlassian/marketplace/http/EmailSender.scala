/*
 * Sends plain-text email through lift-mail behind a typeclass whose sends are Kleisli arrows over
 * IO, so the context is supplied only when the arrow runs. EmailSenderContext.init writes SMTP
 * settings into JVM system properties and the global Mailer authenticator, then wraps the config
 * in an EmailClient. The implicit instance reads that client from the context, and
 * DeriveEmailSender adapts it to any type mappable to a supported one. Those settings are
 * process-wide, so a later init replaces an earlier one.
 */
package com.atlassian.marketplace.http

import javax.mail.{Authenticator, PasswordAuthentication}
import net.liftweb.common.{Empty, Full}
import net.liftweb.util.Mailer

import scalaz.Kleisli
import scalaz.effect.IO

trait EmailSender[C] {
  def sendPacEmail(to: String, name: Option[String], subject: Option[String], body: Option[String]): Kleisli[IO, C, Unit]
}

object EmailSender {
  def apply[C: EmailSender]: EmailSender[C] = implicitly[EmailSender[C]]
}

trait DeriveEmailSender[B, A] extends EmailSender[B] {
  implicit def A: EmailSender[A]
  def derive: B => A

  override def sendPacEmail(to: String, name: Option[String], subject: Option[String], body: Option[String]): Kleisli[IO, B, Unit] =
    // Maps the outer B to A with derive, then runs A's arrow on the result.
    Kleisli((b: B) => A.sendPacEmail(to, name, subject, body).run(derive(b)))
}

object DeriveEmailSender {
  def apply[A, B](f: B => A)(implicit A0: EmailSender[A]): EmailSender[B] = new DeriveEmailSender[B, A] {
    val A = A0
    val derive = f
  }
}

/**
 * Simple wrapper for the lift-mail library which asks for an email to be sent.
 */
private[http] case class EmailClient(config: EmailConfig)
{
  def sendPacEmail(to: String, name: Option[String],
    subject: Option[String], body: Option[String]): IO[Unit] =
    // Nothing is sent until the IO runs; a missing subject becomes "[No Subject]", a missing body
    // an empty string, and a missing name Empty.
    IO(Mailer.sendMail(
      Mailer.From(config.fromAddress, Full(config.fromName)),
      Mailer.Subject(subject.getOrElse("[No Subject]")),
      Mailer.To(to, name.map(Full(_)).getOrElse(Empty)),
      Mailer.PlainMailBodyType(body.getOrElse(""))
    ))
}

case class EmailConfig(
  host: String = "127.0.0.1",
  port: Option[Int] = None,
  username: Option[String] = None,
  password: Option[String] = None,
  fromAddress: String = "pac-issues-bot@vendor.example",
  fromName: String = "Example Store",
  bccAddress: String = "archive-trash@vendor.example",
  errorAddress: String = "pac-issues@vendor.example",
  approvalAddress: String = "developer-relations@vendor.example",
  reviewAbuseAddress: String = "developer-relations@vendor.example",
  contactAddress: String = "developer-relations@vendor.example"
)

case class EmailSenderContext(private[http] val client: EmailClient)

object EmailSenderContext {
  /**
   * Initialize the email client with the specified config.
   */
  def init(config: EmailConfig): EmailSenderContext = {
    System.setProperty("mail.smtp.host", config.host)
    // Without a port, any existing mail.smtp.port property stays as it was.
    config.port map { p => System.setProperty("mail.smtp.port", p.toString) }
    // Auth is on only when both username and password are present; otherwise it is switched off
    // and no authenticator is set.
    Mailer.authenticator = (config.username, config.password) match {
      case (Some(u), Some(p)) =>
        Full(new Authenticator {
          // Runs in the anonymous class's constructor, once per authenticator created.
          System.setProperty("mail.smtp.auth", "true")
          override def getPasswordAuthentication: PasswordAuthentication = {
            new PasswordAuthentication(u, p)
          }
        })
      case _ =>
        System.setProperty("mail.smtp.auth", "false")
        Empty
    }
    EmailSenderContext(EmailClient(config))
  }

  implicit val EmailSenderImpl: EmailSender[EmailSenderContext] = new EmailSender[EmailSenderContext] {
    override def sendPacEmail(to: String, name: Option[String], subject: Option[String],
      body: Option[String]): Kleisli[IO, EmailSenderContext, Unit] =
      Kleisli((context: EmailSenderContext) => context.client.sendPacEmail(to, name, subject, body))
  }
}
