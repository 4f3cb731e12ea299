/*
 * Defines a three-way render mode with a fold, and a Renderer type class over an effect M that
 * renders pages and includes into M[String] and sections or emails into plain functions of Soy
 * data. The companion forwards each call to the implicit instance. It also builds combinators that
 * render several section templates against one data map, pairing each template name with its
 * output.
 */
package com.atlassian.marketplace.http.site

import scalaz._, Scalaz._
import com.google.template.soy.data.SoyMapData

sealed abstract class RenderMode {
  /**
   * The match covers all three case objects, and the arguments are by-name, so only the chosen
   * branch is evaluated.
   */
  @inline def fold[Z](glue: => Z, include: => Z, full: => Z): Z = this match {
    case RenderGlue => glue
    case RenderInclude => include
    case RenderFull => full
  }
}
case object RenderGlue extends RenderMode
case object RenderInclude extends RenderMode
case object RenderFull extends RenderMode

object RenderMode {
  /**
   * Universal equality suffices because every mode is a singleton object.
   */
  implicit val RenderModeEqual: Equal[RenderMode] = Equal.equalA[RenderMode]
}

trait Renderer[M[_]] {
  def renderPage(page: String, attributes: (String, Any)*): M[String]
  def renderInclude(fragment: String, attributes: (String, Any)*): M[String]
  def renderSection(template: String, prefix: Option[String] = None): SoyMapData => String
  def renderEmail(template: String): SoyMapData => String
}

object Renderer {
  def apply[M[+_]](implicit M: Renderer[M]): Renderer[M] = M

  def renderPage[M[+_]](page: String, attributes: (String, Any)*)(implicit M: Renderer[M]): M[String] =
    M.renderPage(page, attributes: _*)

  def renderInclude[M[+_]](fragment: String, attributes: (String, Any)*)(implicit M: Renderer[M]): M[String] =
    M.renderInclude(fragment, attributes: _*)

  def renderSection[M[+_]](template: String, prefix: Option[String] = None)(implicit M: Renderer[M]): SoyMapData => String =
    M.renderSection(template, prefix)

  def renderEmail[M[+_]](template: String)(implicit M: Renderer[M]): SoyMapData => String =
    M.renderEmail(template)

  private def renderSectionNamed[M[+_]: Renderer](prefix: Option[String], template: String): SoyMapData => List[(String, String)] =
    // The prefix is joined with a dot to form the template to render, but the pair keeps the bare
    // name: prefix admin with template header renders admin.header under the key header.
    data => List((template, renderSection(prefix.map(_ + ".").getOrElse("") + template)(implicitly[Renderer[M]])(data)))

  private def renderAllSectionsNamed[M[+_]: Renderer](p: Option[String], ts: Seq[String]): SoyMapData => List[(String, String)] =
    // Functions returning lists combine pointwise with |+|, which concatenates the lists, so pairs
    // follow the order of ts. An empty ts yields a function returning Nil.
    ts.map(renderSectionNamed(p, _)).foldLeft((_: SoyMapData) => Nil: List[(String, String)])(_ |+| _)

  def renderAllSections[M[+_]: Renderer](ts: String*): SoyMapData => List[(String, String)] =
    renderAllSectionsNamed(None, ts)

  def renderAllSectionsIn[M[+_]: Renderer](prefix: String, ts: String*): SoyMapData => List[(String, String)] =
    renderAllSectionsNamed(Some(prefix), ts)
}
