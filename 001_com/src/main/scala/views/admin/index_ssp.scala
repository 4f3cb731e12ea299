/*
 * Renders the site administration home page from three integer counts of add-on versions awaiting
 * approval. The class forwards to the object's render, which stores the title in a context
 * attribute. It then chooses between two messages: a notice that nothing is waiting, or a list of
 * the three counts with a link to the review page. The admin sidebar template is rendered after
 * the main column.
 */
package views.admin

object $_scalate_$index_ssp {

  def $_scalate_$render($_scalate_$_context: org.fusesource.scalate.RenderContext) {
    val context = $_scalate_$_context.attribute[org.fusesource.scalate.RenderContext]("context")
    $_scalate_$_context << "\n"
    $_scalate_$_context << "\n"
    $_scalate_$_context << "\n"
    $_scalate_$_context << "\n"
    // Each count is read as an Int attribute; the branch below only tests whether each one is
    // above zero.
    val marketplaceApprovalOnlyToReview = $_scalate_$_context.attribute[Int]("marketplaceApprovalOnlyToReview")
    val pluginApprovalOnlyToReview = $_scalate_$_context.attribute[Int]("pluginApprovalOnlyToReview")
    val bothApprovalsToReview = $_scalate_$_context.attribute[Int]("bothApprovalsToReview")
    $_scalate_$_context.attributes("title") = context.capture {
      $_scalate_$_context << "\n    Site Administration\n"
    }
    $_scalate_$_context << "\n<div class=\"container_16 twoCol\">\n    <div class=\"grid_9\" id=\"main\">\n\n        <div class=\"module\">\n            <div class=\"top\">\n                <h2>Site Administration</h2>\n            </div>\n            <div class=\"inner\">\n\n                "
    // The empty notice is shown only when no count is positive, so all zeros (or non-positive
    // values) give it. For example, counts 0, 2, 0 take the else branch and list all three lines,
    // including the two zero lines.
    if (!(marketplaceApprovalOnlyToReview > 0 || pluginApprovalOnlyToReview > 0 || bothApprovalsToReview > 0)) {
      $_scalate_$_context << "\n                    <p>\n                        There are no add-ons awaiting approval.\n                    </p>\n                "
    } else {
      $_scalate_$_context << "\n                    <p>\n                        The following add-on version(s) are currently <a href=\"/admin/review/plugins\">awaiting approval</a>:\n                        <ul>\n                            <li>"
      // An Int is written as its decimal text, so a count of 2 gives "2 add-on version(s) awaiting
      // ...".
      $_scalate_$_context <<< (marketplaceApprovalOnlyToReview)
      $_scalate_$_context << " add-on version(s) awaiting Marketplace approval</li>\n                            <li>"
      $_scalate_$_context <<< (pluginApprovalOnlyToReview)
      $_scalate_$_context << " add-on version(s) awaiting plugin approval</li>\n                            <li>"
      $_scalate_$_context <<< (bothApprovalsToReview)
      $_scalate_$_context << " add-on version(s) awaiting both Marketplace and plugin approval</li>\n                        </ul>\n                    </p>\n                "
    }
    $_scalate_$_context << "            </div>\n            <div class=\"bottom\">\n            </div>\n        </div>\n    </div>\n    <div class=\"grid_5 sidebar\">\n        "
    context.render("/layouts/adminSidebar.ssp")
    $_scalate_$_context << "    </div>\n</div>\n"
  }
}
class $_scalate_$index_ssp extends org.fusesource.scalate.Template {
  def render(context: org.fusesource.scalate.RenderContext) = $_scalate_$index_ssp.$_scalate_$render(context)
}
