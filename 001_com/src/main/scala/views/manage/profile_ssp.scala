/*
 * Renders a user's profile management page. The title ends with the user's name, and the body is a
 * panel whose inner area holds the flash messages and then the manageProfile markup, written
 * unescaped. No modules or head attribute is set.
 */
package views.manage

import org.fusesource.scalate.{ RenderContext, Template }
import com.atlassian.marketplace.http.rest.representations.UserRep

object $_scalate_$profile_ssp {

  def $_scalate_$render($_scalate_$_context: RenderContext): Unit = {
    val context: RenderContext = $_scalate_$_context.attribute("context")
    import context._

    $_scalate_$_context << "\n"; $_scalate_$_context << "\n"; $_scalate_$_context << "\n"; $_scalate_$_context << "\n";
    val user: UserRep = $_scalate_$_context.attribute("user")
    val manageProfile: String = $_scalate_$_context.attribute("manageProfile")
    $_scalate_$_context.attributes("title") = capture {
      $_scalate_$_context << "\n    Manage Profile - ";
      // Example: a user named "A&B" gives "Manage Profile - A&amp;B" when escaping is on.
      $_scalate_$_context <<< (user.name);
      $_scalate_$_context << "\n"
    }
    $_scalate_$_context << "\n<div class=\"container_16 oneCol\">\n\n    <div class=\"grid_9\" id=\"main\">\n\n        <div class=\"module\">\n            <div class=\"top\">\n                <h2>Manage Profile</h2>\n            </div>\n            <div class=\"inner\">\n            \n                ";
    context.render("/views/flash-messages.ssp")
    $_scalate_$_context << "\n                ";
    // The fragment must be complete HTML, because unescape stops <<< from escaping it.
    $_scalate_$_context <<< (unescape(manageProfile));
    $_scalate_$_context << """

            </div>
            <div class="bottom">
            </div>
        </div>
    </div>
</div>""";
  }
}

class $_scalate_$profile_ssp extends Template {
  def render(context: RenderContext): Unit = $_scalate_$profile_ssp.$_scalate_$render(context)
}
