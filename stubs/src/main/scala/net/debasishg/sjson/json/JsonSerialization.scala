// Stands in for sjson's type-class JSON, net.debasishg.sjson.json (no Scala 2.11 build is served): Reads/Writes/Format
// between values and dispatch.json values with scalaz ValidationNel results, the default formats for strings, lists and
// maps, and tojson/fromjson.
package net.debasishg.sjson.json

import dispatch.json.JsValue
import net.liftweb.json.JsonAST._
import scalaz._
import scalaz.Scalaz._

trait Reads[T] { def reads(js: JsValue): ValidationNel[String, T] }
trait Writes[T] { def writes(o: T): ValidationNel[String, JsValue] }
trait Format[T] extends Reads[T] with Writes[T]

object DefaultProtocol {
  private def fail[T](js: JsValue, what: String) = ("expected " + what + ", got " + js).failureNel[T]

  implicit object StringFormat extends Format[String] {
    def reads(js: JsValue) = js.json match { case JString(s) => s.successNel; case _ => fail(js, "a string") }
    def writes(s: String) = JsValue(JString(s)).successNel
  }

  implicit def listFormat[T](implicit f: Format[T]): Format[List[T]] = new Format[List[T]] {
    def reads(js: JsValue) = js.json match {
      case JArray(xs) => xs.traverseU(x => f.reads(JsValue(x)))
      case _ => fail(js, "an array")
    }
    def writes(ts: List[T]) = ts.traverseU(f.writes).map(js => JsValue(JArray(js.map(_.json))))
  }

  implicit def mapFormat[K, V](implicit fk: Format[K], fv: Format[V]): Format[Map[K, V]] = new Format[Map[K, V]] {
    def reads(js: JsValue) = js.json match {
      case JObject(fs) => fs.traverseU(f => fk.reads(JsValue(JString(f.name))) tuple fv.reads(JsValue(f.value))).map(_.toMap)
      case _ => fail(js, "an object")
    }
    def writes(m: Map[K, V]) = m.toList.traverseU { case (k, v) =>
      fk.writes(k).flatMap(kj => kj.json match {
        case JString(name) => fv.writes(v).map(vj => JField(name, vj.json))
        case _ => fail[JField](kj, "a string key")
      })
    }.map(fs => JsValue(JObject(fs)))
  }
}

object JsonSerialization {
  def tojson[T](o: T)(implicit w: Writes[T]): ValidationNel[String, JsValue] = w.writes(o)
  def fromjson[T](js: JsValue)(implicit r: Reads[T]): ValidationNel[String, T] = r.reads(js)
}
