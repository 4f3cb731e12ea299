package com.atlassian.marketplace.http.site

import com.atlassian.marketplace._
import net.tanesha.recaptcha.ReCaptchaImpl
import net.tanesha.recaptcha.http.SimpleHttpLoader

/**
 * Interface to recaptcha
 */
object Captcha {

  val publicKey = "RECAPTCHA_PUBLIC_KEY_PLACEHOLDER"
  val privateKey = "RECAPTCHA_PRIVATE_KEY_PLACEHOLDER"

  val challengeFieldId = "recaptcha_challenge_field"
  val responseFieldId = "recaptcha_response_field"

  /**
   * Generates the HTML for a Recaptcha widget containing the fields described by challengeFieldId
   * and responseFieldId, so you can display it on the page
   */
  def generateCaptchaHTML: String = captcha.createRecaptchaHtml(null, null)

  /**
   * Validates an incoming request containing the fields specified by challengeFieldId and responseFieldId
   */
  def validate(remoteAddr: String, challenge: String, response: String): Boolean =
    captcha.checkAnswer(remoteAddr, challenge, response).isValid

  /**
   * A def, so every call builds and configures a fresh ReCaptchaImpl and nothing is shared between
   * requests.
   */
  private def captcha: ReCaptchaImpl = returning(new ReCaptchaImpl()) { recaptcha =>
    // The generated HTML has no noscript fallback, so the widget needs script enabled.
    recaptcha.setIncludeNoscript(false)
    recaptcha.setPrivateKey(privateKey)
    recaptcha.setPublicKey(publicKey)
    recaptcha.setRecaptchaServer("https://www.google.com/recaptcha/api")
    // The library posts answers to a fixed address; the property captcha.verifyUrl sends them elsewhere.
    sys.props.get("captcha.verifyUrl") foreach { u =>
      recaptcha.setHttpLoader(new SimpleHttpLoader { override def httpPost(url: String, data: String) = super.httpPost(u, data) })
    }
  }
}
