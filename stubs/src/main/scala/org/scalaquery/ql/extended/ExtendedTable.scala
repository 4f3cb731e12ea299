// Stands in for ScalaQuery's ExtendedTable and PostgresDriver (no Scala 2.11 build is served): a table whose columns
// are qualified by its name, its left join, and the implicit that turns plain values into parameters.
package org.scalaquery.ql.extended

import org.scalaquery.ql._
import scala.reflect.{ClassTag, classTag}

abstract class ExtendedTable[T](val tableName: String) {
  def * : ColumnBase[T]
  def column[C: ClassTag](n: String) = new Column[C]("\"" + tableName + "\".\"" + n + "\"", Nil,
    if (classTag[C].runtimeClass == classOf[Option[_]]) Option(_) else identity)
  def leftJoin[R <: ExtendedTable[_]](r: R) = new LeftJoin[this.type, R](this, r)
}

class LeftJoin[L <: ExtendedTable[_], R <: ExtendedTable[_]](l: L, r: R) {
  def on(f: (L, R) => Column[Boolean]) =
    Query(Join(l, r), List(Column[Unit]("\"" + l.tableName + "\" LEFT JOIN \"" + r.tableName + "\" ON ", f(l, r))))
}

object PostgresDriver {
  object Implicit { implicit def valueToConstColumn[T](v: T): Column[T] = ConstColumn(v) }
}
