/*
 * Builds MongoDB query documents from a small tree of Query values. A String field name is
 * implicitly lifted into a builder whose operators each return one Query case class. Conditions
 * are joined with and or $any, and query flattens the finished tree through tuple into a
 * MongoDBObject.
 */
package com.atlassian.marketplace.model.mongo

import java.util.regex.Pattern

import scalaz.NonEmptyList

import com.mongodb.casbah.commons.{MongoDBList, MongoDBObject}

object QueryDSL {
  /**
   * Top contributes no pairs, so queryAll and query(Top) both give an empty document, which
   * matches every record.
   */
  def query(q: Query) = MongoDBObject(tuple(q) : _*)

  def queryAll = MongoDBObject()

  /**
   * Each argument becomes its own document in the $or list, so a Compose passed here stays one
   * branch whose conditions must all hold.
   */
  def $any(q: Query, qs: Query*): Or = Or(Compose(NonEmptyList.nel(q, qs.toList)))

  /**
   * Lets a field name such as "status" be followed directly by an operator, e.g. "status" :==
   * "PUBLIC".
   */
  implicit def builder(name: String) = new {
    def :==(a: Any): Equal[Any] = Equal(name, a)
    def :<>(a: Any): NotEqual[Any] = NotEqual(name, a)
    def :<(a: Any) = Op(name, "$lt", a)
    def :>(a: Any) = Op(name, "$gt", a)
    def :<=(a: Any) = Op(name, "$lte", a)
    def :>=(a: Any) = Op(name, "$gte", a)
    def isIn(l: Any, ls: Any*) = IsIn(name, NonEmptyList.nel(l, ls.toList))
    def isNotIn(l: Any, ls: Any*) = IsNotIn(name, NonEmptyList.nel(l, ls.toList))
    def isInSet(ls: Set[Any]) = IsInSet(name, ls)
    def all(l: Any, ls: Any*) = All(name, NonEmptyList.nel(l, ls.toList))
    def $ranges(from: Any, to: Any) = Range(name, from, to)
    // Pattern.quote escapes the input, so with the (?i) prefix from tuple, $findSubstr("a.b")
    // matches "xA.Bx" but not "axb".
    def $findSubstr(substr: Any) = Find(name, Pattern.quote(substr.toString))
    // Anchored at both ends, this is a case-insensitive whole-value match; $startsWith anchors
    // only the start.
    def $find(string: Any) = Find(name, "^" + Pattern.quote(string.toString) + "$")
    def $startsWith(string: Any) = Find(name, "^" + Pattern.quote(string.toString))
    def $valExists(b: Boolean) = Op(name, "$exists", b)
    // Compares against an empty list, so a field holding [] does not match.
    def nonEmpty() = NotEqual(name, MongoDBList())
    def matching(q: Query, qs: Query*) = Matching(name, Compose(NonEmptyList.nel(q, qs.toList)))
  }

  sealed trait Query {
    // Top is the neutral element; otherwise queries are collected into a Compose
    final def and(q: Query): Query = {
      q match {
        case Top => this
        case _ => this match {
          case Top => q
          // The new condition is prepended, so (a and b) and c gives Compose(c, a, b).
          case Compose(queries) => Compose(q <:: queries)
          case _ => Compose(NonEmptyList.nels(this, q))
        }
      }
    }
  }

  case object Top extends Query

  case class Op[V](n: String, op: String, value: V) extends Query
  case class Equal[V](n: String, value: V) extends Query
  case class NotEqual[V](n: String, value: V) extends Query
  case class Compose(qs: NonEmptyList[Query]) extends Query
  case class Matching(n: String, c: Compose) extends Query
  case class Or(c: Compose) extends Query
  case class IsIn(n: String, ls: NonEmptyList[Any]) extends Query
  case class IsNotIn(n: String, ls: NonEmptyList[Any]) extends Query
  case class IsInSet(n: String, ls: Set[Any]) extends Query
  case class All(n: String, ls: NonEmptyList[Any]) extends Query
  case class Range[V](n: String, from: V, to: V) extends Query
  case class Find(n: String, substr: Any) extends Query

  // Translates a query into the key/value pairs of a Mongo document
  private def tuple(q: Query): List[(String, Any)] = {
    q match {
      case Op(name, operator, value) => List(name -> MongoDBObject(operator -> value))
      case Equal(name, value) => List(name -> value)
      case NotEqual(name, value) => List(name -> MongoDBObject("$ne" -> value))
      case Compose(queries) => queries.list.flatMap(tuple(_))
      // The conditions share one subdocument so they must all hold for the same array element.
      case Matching(name, Compose(queries)) => List(name -> MongoDBObject("$elemMatch" -> MongoDBObject(queries.list.flatMap(tuple(_)) : _*)))
      case Or(Compose(queries)) => List("$or" -> MongoDBList(queries.list.map(query(_)) : _*))
      case IsIn(name, list) => List(name -> MongoDBObject("$in" -> MongoDBList(list.list : _*)))
      case IsNotIn(name, list) => List(name -> MongoDBObject("$nin" -> MongoDBList(list.list : _*)))
      case IsInSet(name, values) => List(name -> MongoDBObject("$in" -> MongoDBList(values.toList : _*)))
      case All(name, list) => List(name -> MongoDBObject("$all" -> MongoDBList(list.list : _*)))
      // Both bounds are inclusive.
      case Range(name, from, to) => List(name -> MongoDBObject("$gte" -> from, "$lte" -> to))
      // Produces a Scala Regex value rather than a string, so the field is matched as a pattern.
      case Find(name, substr) => List(name -> ("(?i)" + substr).r)
      case Top => Nil
    }
  }
}
