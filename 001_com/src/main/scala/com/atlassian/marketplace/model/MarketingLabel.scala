/*
 * Models a marketing label record and supplies implicits so generic code can read its id and
 * version, swap its version, and compare labels.
 */
package com.atlassian.marketplace.model

import com.atlassian.marketplace._

import scalaz.Equal
import scalaz.Scalaz._

sealed case class MarketingLabel(
  _id: MarketingLabel.Id,
  _version: ObjVersion = ObjVersion(),
  name: String,
  description: String,
  image: Option[Image] = None,
  order: Int,
  display: Boolean = false)

object MarketingLabel extends Identify[MarketingLabel] {
  implicit val MarketingLabelVersioned = new Versioned[MarketingLabel] {
    def id(l: MarketingLabel) = l._id
    def version(l: MarketingLabel) = l._version
    // Returns a copy with only the version changed; the original is untouched.
    def version(l: MarketingLabel, newVer: ObjVersion) = l.copy(_version = newVer)
  }
  implicit val MarketingLabelEqual: Equal[MarketingLabel] = Equal.equalA[MarketingLabel]
}
