/*
 * Scalate template that hands each render call to the vendor-details module.
 */
package views.vendor

import org.fusesource.scalate.Template

class DetailsSsp extends Template {
  def render(_context: _root_.org.fusesource.scalate.RenderContext) {
    DetailsSspModule.scalateRender(_context)
  }
}
