/*
 * Renders flash notices for other pages. From the flash map it derives the error state, the
 * validation failures and an XSRF flag. The failures are written as a JavaScript array into the
 * bootstrapData attribute. The visible HTML shows either the XSRF notice or the error list,
 * followed by any info message.
 */
package views

import org.fusesource.scalate.{ RenderContext, Template }
import com.atlassian.marketplace.http.site.FieldValidationFailure
import scalaz.NonEmptyList

object `$_scalate_$flash-messages_ssp` {
  /**
   * Encodes text for a single-quoted JavaScript string. Letters, digits and spaces pass through,
   * and every other char becomes a backslash, u and four lowercase hex digits, so an apostrophe
   * (0x27) becomes backslash u0027. Empty input gives an empty string.
   */
  private def jsStringContent(s: String): String = {
    val sb = new StringBuilder
    s.foreach { c =>
      if (Character.isLetterOrDigit(c) || c == ' ') sb.append(c)
      else sb.append("\\u%04x".format(c.toInt))
    }
    sb.toString
  }

  def $_scalate_$render($_scalate_$_context: RenderContext): Unit = {
    val context: RenderContext = $_scalate_$_context.attribute("context")

    $_scalate_$_context << "\n"

    $_scalate_$_context << "\n"

    $_scalate_$_context << "\n"

    val flash: org.scalatra.FlashMap = $_scalate_$_context.attribute("flash")

    $_scalate_$_context << "\n"

    val flashError = flash.contains("error") || flash.contains("validationFailures")
    // The stored value is cast unchecked and flattened to a plain List. An absent key gives Nil,
    // so both loops below write nothing.
    val failures = flash.get("validationFailures").asInstanceOf[Option[NonEmptyList[FieldValidationFailure]]].map(_.list).getOrElse(Nil)
    // A missing xsrfError key counts as false.
    val xsrfError = flash.get("xsrfError").getOrElse(false).asInstanceOf[Boolean]

    $_scalate_$_context << "\n"

    // the validation failures are also handed to the page scripts
    $_scalate_$_context.attributes("bootstrapData") = context.capture {
      $_scalate_$_context << "\n  data.failures = [\n  ";
      for(f <- failures) {
        $_scalate_$_context << "    { fieldId: '";
        // Each field is first captured through the escaping operator, then JS-encoded, then
        // written with the plain operator, so the encoded text is not escaped a second time.
        $_scalate_$_context << ( jsStringContent(context.capture { $_scalate_$_context <<< ( f.fieldId ) }) )
        $_scalate_$_context << "',\n      fieldName: '";
        $_scalate_$_context << ( jsStringContent(context.capture { $_scalate_$_context <<< ( f.fieldName ) }) )
        $_scalate_$_context << "',\n      msg: '";
        $_scalate_$_context << ( jsStringContent(context.capture { $_scalate_$_context <<< ( f.msg ) }) )
        $_scalate_$_context << "' },\n  ";
      }
      $_scalate_$_context << "  ];\n"
    }
    $_scalate_$_context << "\n";
    // The XSRF notice takes priority: when it is shown, the error list is skipped, though the
    // failures still reach bootstrapData.
    if(xsrfError) {
      $_scalate_$_context << "\n  <div class=\"errors\">\n    <ul><li>\n    <p>\n      <b>Sorry! We could not save your information.</b><br>\n      We detected a missing <a href=\"https://www.owasp.org/index.php/Cross-Site_Request_Forgery_%28CSRF%29\">XSRF security form token</a>. To prevent any unauthorized activity, we could not submit your form.\n    </p>\n    <p>This may have happened because you cleared your browser cookies or your session timed-out due to inactivity.</p>\n    <p><b>To be safe, please review the details you\u2019ve entered, reattach files (if any), and submit again.</b></p>\n    </li></ul>\n  </div>\n";
    } else if (flashError) {
      $_scalate_$_context << "  <div class=\"errors\">\n    <ul>\n      ";
      if (flash.contains("error")) {
        $_scalate_$_context << "\n        <li>";
        $_scalate_$_context <<< ( flash.get("error") )
        $_scalate_$_context << "</li>\n      ";
      }
      $_scalate_$_context << "      ";
      for(f <- failures) {
        $_scalate_$_context << "        <li>";
        $_scalate_$_context <<< ( f.fieldName )
        $_scalate_$_context << " ";
        $_scalate_$_context <<< ( f.msg )
        $_scalate_$_context << "</li>\n      ";
      }
      $_scalate_$_context << "    </ul>\n  </div>\n";
    }
    // The info message does not depend on either error branch and is shown even when one of them
    // is.
    if (flash.contains("info")) {
      $_scalate_$_context << "\n  <div class=\"message\">";
      $_scalate_$_context <<< ( flash.get("info") )
      $_scalate_$_context << "</div>\n";
    }
  }
}

class `$_scalate_$flash-messages_ssp` extends Template {
  def render(context: RenderContext): Unit = `$_scalate_$flash-messages_ssp`.$_scalate_$render(context)
}
