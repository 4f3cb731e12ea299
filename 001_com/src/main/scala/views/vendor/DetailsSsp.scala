package views.vendor

import org.fusesource.scalate.Template

class DetailsSsp extends Template {
  /**
   * Entry point for rendering; all output comes from DetailsSspModule.scalateRender.
   */
  def render(implicit _context: _root_.org.fusesource.scalate.RenderContext) {
    DetailsSspModule.scalateRender(_context)
  }
}
