package layouts

import com.atlassian.marketplace.auth.Account
import org.fusesource.scalate.{RenderContext, Template}

/**
 * `/layouts/default.ssp`: the page frame around a view's body, placing what the view captured: title, head, modules
 * (the page's script modules), bootstrapData (script filling the page's `data` object) and scripts; the header links to
 * the signed-in account's profile, its add-ons and log-out, or else to log-in.
 */
class $_scalate_$default_ssp extends Template {
  def render(c: RenderContext): Unit = {
    def a(name: String) = c.attributeOrElse[Any](name, "")
    c << """<!DOCTYPE html>
<html>
<head>
<meta charset="utf-8">
<title>%s</title>
<link rel="stylesheet" href="%s/css/main.css">
%s
</head>
<body data-modules="%s">
<header><a href="/">Home</a> <a href="/plugins">Add-ons</a> <a href="/search">Search</a> %s</header>
%s
<script>var data = {};%s</script>
%s
</body>
</html>
""".format(a("title").toString.trim, a("resourceBase"), a("head"), a("modules"),
      c.attributeOrElse[Option[Account]]("account", None).fold("<a href=\"/login\">Log in</a>")(u => "<a href=\"/manage/profile\">" +
        c.valueEscaped(u.user.displayName) + "</a> <a href=\"/manage/plugins\">Manage</a> <a href=\"/logout\">Log out</a>"),
      a("body"), a("bootstrapData"), a("scripts"))
  }
}

/** The partials the views render: a list of links, a panel, or the `resources` given. */
abstract class Links(links: (String, String)*) extends Template {
  def render(c: RenderContext): Unit = c << links.map { case (href, text) =>
    "<li><a href=\"" + href + "\">" + text + "</a></li>" }.mkString("<ul>", "", "</ul>")
}

class $_scalate_$adminSidebar_ssp extends Links("/admin" -> "Administration", "/admin/applications" -> "Applications",
  "/admin/marketinglabels" -> "Marketing labels", "/admin/review/plugins" -> "Add-ons to review",
  "/admin/review/banners" -> "Banners to review", "/admin/review/flagged" -> "Flagged reviews",
  "/admin/search/plugins" -> "Search")

class $_scalate_$homepageAnnouncements_ssp extends Links("/announcements" -> "Announcements")

class $_scalate_$addPluginPanel_ssp extends Links("/manage/plugins/create" -> "List your add-on")

class $_scalate_$learnMorePanel_ssp extends Links("/start" -> "Getting started")

class $_scalate_$resources_ssp extends Template {
  def render(c: RenderContext): Unit = {
    c << "<ul>"
    c.attribute[Iterable[Any]]("resources") foreach { r => c << "<li>"; c <<< r; c << "</li>" }
    c << "</ul>"
  }
}
