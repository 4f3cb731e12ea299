package com.atlassian.marketplace.external.hamlet

import scalaz._, Scalaz._
import com.atlassian.marketplace.io.currentTime
import com.atlassian.marketplace.model._
import java.util.Date
import org.joda.time.DateTime
import org.joda.time.Interval
import scalaz.effect.IO

/** An Add-On's pricing.
  * 
  * @constructor
  * @param self a resource representing the price object within the external API
  * @param item the individual price points for the Add-On
  * @param expertDiscountOptOut indicates whether this plugin opts out of the expert discount
  */
case class HamsPricing(
  self: Option[String],
  item: List[HamsPricingItem],
  expertDiscountOptOut: Boolean,
  parent: Option[String],
  lastModified: Option[Date]) {
  // constructor/extractor available in HamsPricing companion object

  /**
   * Whether the price can be changed.
   */
  def isPriceChangeAllowed(app: Application): IO[Boolean] =
    // With no lastModified the answer is false, so a price never marked modified cannot be
    // changed. isAfter is strict: a price modified at noon on day 0 may change only after noon on
    // day 30.
    lastModified.cata(d =>
      currentTime.map { t => t.isAfter(new DateTime(d.getTime).plusDays(HamsPricing.daysBetweenAllowedPricingChanges)) ||
        isConfluencePriceChange(d, app)
      }, false.point[IO])

  // A Confluence price last modified within one day of the Confluence change date may always be changed
  private def isConfluencePriceChange(d: Date, app: Application): Boolean =
    // Joda intervals are half-open, so a modification exactly at confluenceChange counts and one
    // exactly a day later does not.
    if (app.isConfluence) new Interval(HamsPricing.confluenceChange, HamsPricing.confluenceChange.plusDays(1)).contains(d.getTime)
    else false 
  
}
object HamsPricing {
  val daysBetweenAllowedPricingChanges = 30
  /**
   * Midnight in the JVM default time zone, so the Confluence window moves with the server's zone.
   */
  val confluenceChange: DateTime = new DateTime(2012, 9, 4, 0, 0)

  def isPriceChangeAllowed(lastModified: Option[Date], app: Application): IO[Boolean] =
    // Same rule as the instance method, but the None case also writes a line to standard output.
    lastModified.cata(d =>
      currentTime.map { t => t.isAfter(new DateTime(d.getTime).plusDays(daysBetweenAllowedPricingChanges)) ||
        isConfluencePriceChange(d, app)
      }, IO.putStrLn("none case") >> false.point[IO])

  // A Confluence price last modified within one day of the Confluence change date may always be changed
  private def isConfluencePriceChange(d: Date, app: Application): Boolean =
    if (app.isConfluence) new Interval(confluenceChange, confluenceChange.plusDays(1)).contains(d.getTime)
    else false 
  
}
