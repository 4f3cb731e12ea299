/*
 * Renders an admin search page whose title and heading name the kind of thing being searched. The
 * class forwards to the object's render, which captures a module name, the title and a stylesheet
 * link into context attributes. It then writes the adminSearch HTML unescaped inside an
 * admin-search div, followed by an empty results div and the admin sidebar.
 */
package views.admin

object $_scalate_$search_ssp {

  def $_scalate_$render($_scalate_$_context: org.fusesource.scalate.RenderContext) {
    val context = $_scalate_$_context.attribute[org.fusesource.scalate.RenderContext]("context")
    $_scalate_$_context << "\n"
    $_scalate_$_context << "\n"
    $_scalate_$_context << "\n"
    $_scalate_$_context << "\n"
    val adminSearch = $_scalate_$_context.attribute[String]("adminSearch")
    val searchType = $_scalate_$_context.attribute[String]("searchType")
    val resourceBase = $_scalate_$_context.attribute[String]("resourceBase")
    $_scalate_$_context << "\n"
    $_scalate_$_context.attributes("modules") = context.capture {
      $_scalate_$_context << "admin-search"
    }
    $_scalate_$_context << "\n"
    $_scalate_$_context.attributes("title") = context.capture {
      $_scalate_$_context << "\n    Search "
      // searchType is written with <<< both here and in the h2, so "Users" gives "Search Users".
      $_scalate_$_context <<< (searchType)
      $_scalate_$_context << "\n"
    }
    // The "head" attribute holds a link to admin.css under resourceBase; for example, a base of
    // /static gives /static/css/admin.css.
    $_scalate_$_context.attributes("head") = context.capture {
      $_scalate_$_context << "\n    <link rel=\"stylesheet\" type=\"text/css\" href=\""
      $_scalate_$_context <<< (resourceBase)
      $_scalate_$_context << "/css/admin.css\">\n"
    }
    $_scalate_$_context << "\n<div class=\"container_16 twoCol\">\n    <div class=\"grid_9\" id=\"main\">\n\n        <div class=\"module\">\n            <div class=\"top\">\n                <h2>Search "
    $_scalate_$_context <<< (searchType)
    $_scalate_$_context << "</h2>\n            </div>\n            <div class=\"inner\">\n                <div id=\"admin-search\">\n                    "
    context.unescape(adminSearch)
    $_scalate_$_context <<< ()
    // The admin-search-results div is written empty; nothing in this method fills it.
    $_scalate_$_context << "\n                    <div class=\"admin-search-results\"></div>\n                 </div>\n            </div>\n            <div class=\"bottom\">\n            </div>\n        </div>\n    </div>\n    <div class=\"grid_5 sidebar\">\n        "
    context.render("/layouts/adminSidebar.ssp")
    $_scalate_$_context << "    </div>\n</div>"
  }
}
class $_scalate_$search_ssp extends org.fusesource.scalate.Template {
  def render(context: org.fusesource.scalate.RenderContext) = $_scalate_$search_ssp.$_scalate_$render(context)
}
