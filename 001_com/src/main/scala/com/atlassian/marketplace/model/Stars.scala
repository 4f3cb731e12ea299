/*
 * A four-level star rating with integer conversion in both directions (read and intVal) and an
 * average used for summarising ratings.
 */
package com.atlassian.marketplace.model

import scalaz._
import Scalaz._

@com.novus.salat.annotations.raw.Salat
sealed abstract class Stars

object Stars {
  implicit lazy val StarEqual: Equal[Stars] = Equal.equalA
  implicit lazy val StarsShow: Show[Stars] = Show.showFromToString

  /**
   * Only 1 to 4 map to a rating; any other integer, such as 0 or 5, yields none.
   */
  def read(i: Int): Option[Stars] = i match {
    case 1 => some(OneStar)
    case 2 => some(TwoStars)
    case 3 => some(ThreeStars)
    case 4 => some(FourStars)
    case _ => none
  }

  def average(stars: Seq[Stars]): Float =
    // An empty list gives 0 rather than dividing by zero; otherwise, for example, OneStar and
    // FourStars give 5 / 2 = 2.5.
    if (stars.isEmpty) 0
    else (stars map intVal reduceLeft (_ + _)).toFloat / stars.length

  def intVal(stars: Stars): Int = stars match {
    case OneStar => 1
    case TwoStars => 2
    case ThreeStars => 3
    case FourStars => 4
  }
}

case object OneStar extends Stars
case object TwoStars extends Stars

case object ThreeStars extends Stars

case object FourStars extends Stars
