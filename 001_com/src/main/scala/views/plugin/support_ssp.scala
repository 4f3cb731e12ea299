/*
 * Renders a plugin's support page. The module name and a "Support Details - " title are captured
 * as attributes. The body holds flash messages, a back link to the plugin version's alternate
 * page, the supportDetails HTML, and a question section built from the given ask, answers, RSS and
 * tag URLs followed by the questions HTML. The tag link's target depends on whether any questions
 * exist yet.
 */
package views.plugin

object $_scalate_$support_ssp {
  import com.atlassian.marketplace.http.rest.representations._
  import com.atlassian.marketplace.http._

  def $_scalate_$render($_scalate_$_context: _root_.org.fusesource.scalate.RenderContext) {
    val context: _root_.org.fusesource.scalate.RenderContext = $_scalate_$_context.attribute("context")
    import context._

    $_scalate_$_context << "\n"
    $_scalate_$_context << "\n"
    $_scalate_$_context << "\n"
    $_scalate_$_context << "\n"
    // All of these must be set; numQuestions must be an Int and is used only to pick the tag link.
    val plugin: PluginRep = $_scalate_$_context.attribute("plugin")
    val vendor: VendorRep = $_scalate_$_context.attribute("vendor")
    val supportDetails: String = $_scalate_$_context.attribute("supportDetails")
    val questions: String = $_scalate_$_context.attribute("questions")
    val numQuestions: Int = $_scalate_$_context.attribute("numQuestions")
    val answersUrl: String = $_scalate_$_context.attribute("answersUrl")
    val rssUrl: String = $_scalate_$_context.attribute("rssUrl")
    val tagUrl: String = $_scalate_$_context.attribute("tagUrl")
    val askUrl: String = $_scalate_$_context.attribute("askUrl")
    val resourceBase: String = $_scalate_$_context.attribute("resourceBase")
    val pluginTag: String = $_scalate_$_context.attribute("pluginTag")
    $_scalate_$_context << "\n"
    $_scalate_$_context.attributes("modules") = capture {
      $_scalate_$_context << "support"
    }
    $_scalate_$_context << "\n"
    $_scalate_$_context.attributes("title") = capture {
      $_scalate_$_context << "\n  Support Details - "
      $_scalate_$_context <<< plugin.name
      $_scalate_$_context << "\n"
    }
    $_scalate_$_context << "\n"
    render("/views/flash-messages.ssp")
    $_scalate_$_context << "\n<a href=\""
    // Unlike the other plugin pages, the back link is taken from the version's links rather than
    // the plugin's, and the label adds " v. " plus the version.
    $_scalate_$_context <<< (findLink(plugin.version.links)(byRel("alternate")) map (_.href))
    $_scalate_$_context << "\" class=\"back\">&laquo; Back to "
    $_scalate_$_context <<< plugin.name
    $_scalate_$_context << " v. "
    $_scalate_$_context <<< plugin.version.version
    $_scalate_$_context << "</a>\n\n<div class=\"main\">\n    <section id=\"support\">\n        <h1>Having Trouble?</h1>\n        "
    $_scalate_$_context <<< unescape(supportDetails)
    $_scalate_$_context << "\n    </section>\n    <section id=\"answers\">\n        <h1 class=\"answers-title\">Atlassian Answers: &quot;"
    $_scalate_$_context <<< plugin.name
    $_scalate_$_context << "&quot;</h1>\n        <a href=\""
    $_scalate_$_context <<< rssUrl
    $_scalate_$_context << "\"><img src=\""
    $_scalate_$_context <<< resourceBase
    $_scalate_$_context << "/images/rss_blue.png\" title=\"RSS feed for new questions and answers regarding this add-on\" alt=\"RSS Feed\"></a>\n        <div class=\"questions-list content-box\">\n            <section class=\"answers-blurb\">\n                <ul>\n                    <li>If you have any problems with this add-on, you can<a class=\"ask-a-question\" href=\""
    $_scalate_$_context <<< askUrl
    $_scalate_$_context << "\" target=\"_blank\"> ask a question</a> that will go to <a href=\""
    $_scalate_$_context <<< answersUrl
    $_scalate_$_context << "\" class=\"incognito\" target=\"_blank\" >Atlassian Answers</a>.</li>\n                    <li>Smart people from around the world can answer your question, including the add-on developer.</li>\n                    <li>It may take a few minutes for your question to appear here, though it will appear on Answers immediately.</li>\n\t                <li>\n\t                    <span class=\"tag-link-container\">\n\t                        <span>Tag for this add-on: </span>\n\t\t                    "
    // With at least one question, the tag links to tagUrl and its title names the tag. With zero
    // or a negative count, the same tag text links to askUrl instead.
    if (numQuestions > 0) {
      $_scalate_$_context << "\n\t\t                        <a class=\"tag-link\" href=\""
      $_scalate_$_context <<< tagUrl
      $_scalate_$_context << "\" target=\"_blank\" title=\"See questions tagged '"
      $_scalate_$_context <<< pluginTag
      $_scalate_$_context << "'\" rel=\"tag\">"
      $_scalate_$_context <<< pluginTag
      $_scalate_$_context << "</a>\n\t\t                    "
    } else {
      $_scalate_$_context << "\n\t\t                        <a class=\"tag-link\" href=\""
      $_scalate_$_context <<< askUrl
      $_scalate_$_context << "\" title=\"Ask a question\" target=\"_blank\" rel=\"tag\">"
      $_scalate_$_context <<< pluginTag
      $_scalate_$_context << "</a>\n\t\t                    "
    }
    $_scalate_$_context << "\t\t                </span>\n\t                </li>\n                </ul>\n                <div>\n                    <a href=\""
    $_scalate_$_context <<< askUrl
    $_scalate_$_context << "\" class=\"marketplace-button button secondary-button\" target=\"_blank\">Ask a Question &raquo</a>\n                </div>\n            </section>\n            "
    // questions is written unescaped after the blurb, inside the questions-list box.
    $_scalate_$_context <<< unescape(questions)
    $_scalate_$_context << "\n        </div>\n    </section>\n</div>\n\n"
  }
}

class $_scalate_$support_ssp extends _root_.org.fusesource.scalate.Template {
  /**
   * Forwards to the object.
   */
  def render(context: _root_.org.fusesource.scalate.RenderContext) = {
    $_scalate_$support_ssp.$_scalate_$render(context)
  }
}
