/*
 * Renders the not-found page. The title is captured into the title attribute, then fixed markup is
 * written with the resource base path spliced into the image URL. The class only forwards Template
 * rendering to the object.
 */
package views

import org.fusesource.scalate.{ RenderContext, Template }

object $_scalate_$error404_ssp {
  def $_scalate_$render($_scalate_$_context: RenderContext): Unit = {
    val context: RenderContext = $_scalate_$_context.attribute("context")
    val resourceBase: String = $_scalate_$_context.attribute("resourceBase")

    // capture sends the block's output to a string instead of the page, so the title text goes
    // only into the title attribute.
    $_scalate_$_context.attributes("title") = context.capture {
      $_scalate_$_context << "\n    Page not found\n"
    }
    $_scalate_$_context << "<div id=\"page\">\n    <div class=\"oneCol\">\n        <div class=\"grid_10\" id=\"main\">\n            <div class=\"module\">\n                <div class=\"inner pagenotfound\">\n                    <h1>Puzzling.</h1>\n                    <p>\n                     The page you were looking for cannot be found.<br>\n                     It might have been deleted by a vendor, or lost.<br>\n                     <a id=\"reportbug-link\">Tell us what happened</a>, or let this haiku console you:<br>\n                     <br>\n                     \"All the best puzzles<br>\n                     May lose a couple pieces:<br>\n                     My dear friend, \n                     <a class=\"button\" href=\"/\">\n                         Go Home\n                     </a>\"\n                    </p>\n                    <aside>\n                        <img src=\"";
    // resourceBase is the prefix of the image path: a value of /static yields
    // /static/images/404.png. It is written with the escaping operator.
    $_scalate_$_context <<< ( resourceBase )
    $_scalate_$_context << "/images/404.png\" alt=\"Oops!\" height=\"355\" width=\"375\"/>\n                    </aside>\n                </div>\n            </div>\n        </div>\n    </div>\n</div>";
  }
}

class $_scalate_$error404_ssp extends Template {
  def render(context: RenderContext): Unit = $_scalate_$error404_ssp.$_scalate_$render(context)
}
