/*
 * Renders the change-password page as a form that posts to /manage/password. The only dynamic
 * value is atl_token, placed in a hidden input. The form asks for the current password and then
 * the new one twice; the fields always start empty. A Cancel link leads back to /manage/profile.
 * Only a title attribute is set here.
 */
package views.manage

import org.fusesource.scalate.{ RenderContext, Template }

object $_scalate_$password_ssp {

  def $_scalate_$render($_scalate_$_context: RenderContext): Unit = {
    val context: RenderContext = $_scalate_$_context.attribute("context")
    import context._

    $_scalate_$_context << "\n"; $_scalate_$_context << "\n"; $_scalate_$_context << "\n"; $_scalate_$_context << "\n";
    val atl_token: String = $_scalate_$_context.attribute("atl_token")
    $_scalate_$_context.attributes("title") = capture { $_scalate_$_context << "\n    Change Password\n" }
    $_scalate_$_context << "\n<div class=\"container_16 oneCol\">\n    <div class=\"grid_10\" id=\"main\">\n\n        <div class=\"module\">\n            <div class=\"top\">\n                <h2>Change Password</h2>\n            </div>\n            <div class=\"inner\">\n            \n                ";
    // Flash messages appear above the form, inside the panel's inner area.
    context.render("/views/flash-messages.ssp")
    $_scalate_$_context << "\n                <form method=\"post\" action=\"/manage/password\" >\n                    <input type=\"hidden\" name=\"atl_token\" value=\"";
    // The token is written inside a double-quoted value attribute through <<<. With markup
    // escaping on, a quote in it is escaped rather than closing the attribute early.
    $_scalate_$_context <<< (atl_token);
    // The closing quote and bracket of the hidden input are joined to the rest of the form with +,
    // so the whole remainder goes out in one write. The field names currentPassword, password and
    // passwordConfirm are the keys the posted request carries, so renaming one changes what the
    // /manage/password handler receives.
    $_scalate_$_context << "\">" + """
                    <p>
                        If you wish to change your password, please enter your current password and type in a new password.
                        Then confirm the new password by entering it again.
                    </p>

                    <fieldset>
                        <div>
                            <label for="currentPassword">
                                Current Password:
                            </label>
                            <input type="password" id="currentPassword" name="currentPassword" value="">
                        </div>
                        <div>
                            <label for="password">
                                New Password:
                            </label>
                            <input type="password" id="password" name="password" value="">
                        </div>
                        <div>
                            <label for="passwordConfirm">
                                Confirm New Password:
                            </label>
                            <input type="password" id="passwordConfirm" name="passwordConfirm" value="">
                        </div>
                    </fieldset>

                    <fieldset class="plain">
                        <input type="submit" class="save" action="passwordUpdate" value="Save">
                        or
                        <a href="/manage/profile">Cancel</a>
                    </fieldset>

                </form>

            </div>
            <div class="bottom">
            </div>
        </div>
    </div>
</div>
""";
  }
}

class $_scalate_$password_ssp extends Template {
  def render(context: RenderContext): Unit = $_scalate_$password_ssp.$_scalate_$render(context)
}
