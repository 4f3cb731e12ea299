/*
 * Renders the sign-up page body into a Scalate RenderContext. It first stores a module name and a
 * page title as context attributes instead of writing them out, then renders the shared
 * flash-messages template. Last, it writes the signup attribute's markup.
 */
package views.signup

object $_scalate_$signup_ssp {
  def $_scalate_$render($_scalate_$_context:org.fusesource.scalate.RenderContext):Unit = {
    val context: org.fusesource.scalate.RenderContext = $_scalate_$_context.attribute("context")
    var signup: (String) = $_scalate_$_context.attribute("signup")
    var resourceBase: (String) = $_scalate_$_context.attribute("resourceBase")
    $_scalate_$_context << "\n"
    $_scalate_$_context.attributes("modules") = context.capture {
      $_scalate_$_context << "signup"
    }
    $_scalate_$_context << "\n"
    $_scalate_$_context.attributes("title") = context.capture {
      $_scalate_$_context << "\n    Sign Up\n"
    }
    $_scalate_$_context << "\n"
    context.render("/views/flash-messages.ssp")
    $_scalate_$_context << "\n"
    // unescape marks the signup string so that <<< writes it as-is rather than escaping its
    // markup.
    $_scalate_$_context <<< (context.unescape(signup))
    $_scalate_$_context << "\n"
  }
}

class $_scalate_$signup_ssp extends org.fusesource.scalate.Template {
  def render(context: org.fusesource.scalate.RenderContext) = $_scalate_$signup_ssp.$_scalate_$render(context)
}
