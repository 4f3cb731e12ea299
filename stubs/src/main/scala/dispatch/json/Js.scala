// Stands in for dispatch-json's dispatch.json (no Scala 2.11 build is served): a JSON value parsed from text by Js and
// printed back as compact JSON, both through lift-json.
package dispatch.json

import net.liftweb.json.{compactRender, parse, JValue}

case class JsValue(json: JValue) { override def toString = compactRender(json) }

object Js { def apply(s: String): JsValue = JsValue(parse(s)) }
