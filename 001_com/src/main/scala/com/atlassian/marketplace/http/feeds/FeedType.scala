/*
 * Describes four kinds of add-on feed and, for each, its title, subtitle, listing filter, web path
 * and how its items are adjusted. All per-kind values come from exhaustive matches over the case
 * objects in the companion. The popular and top-grossing feeds rewrite item modification dates so
 * that the dates descend in list order.
 */
package com.atlassian.marketplace.http.feeds

import com.atlassian.marketplace.http.FilterBy
import com.atlassian.marketplace.http.rest.representations.{ModificationRep, PluginSummaryRep}
import scalaz.Scalaz._

import java.util.Date

sealed abstract class FeedType {
  import FeedType.{Recent, WacPopular, WacRecent, WacTopGrossing}

  final def title: String = this match {
    case Recent => "Recently Updated Add-ons"
    case WacRecent => "Recently Updated Add-ons"
    case WacPopular => "Most Downloaded Add-ons"
    case WacTopGrossing => "Top-Grossing Paid Add-ons"
  }

  final def subtitle: String = this match {
    case Recent => "marketplace.example: recently updated published add-ons"
    case WacRecent => "marketplace.example: recently updated published add-ons (for internal use only)"
    case WacPopular => "marketplace.example: most downloaded add-ons (for internal use only)"
    case WacTopGrossing => "marketplace.example: top-grossing paid add-ons (for internal use only)"
  }

  final def filter: FilterBy = this match {
    case Recent => FilterBy.Recent
    case WacRecent => FilterBy.Recent
    case WacPopular => FilterBy.Popular
    case WacTopGrossing => FilterBy.TopGrossing
  }

  /**
   * A filter key k yields "/plugins/k"; no key yields "/plugins".
   */
  final def webUri: String = "/plugins" + filter.key.cata(s => "/" + s, "")

  /**
   * The recent feeds pass items through unchanged, and an empty list stays empty.
   */
  final def transformItems(reps: List[PluginSummaryRep]): List[PluginSummaryRep] = this match {
    case Recent => reps
    case WacRecent => reps
    case WacPopular => useFakeDateOrdering(reps)
    case WacTopGrossing => useFakeDateOrdering(reps)
  }

  private def useFakeDateOrdering(reps: List[PluginSummaryRep]): List[PluginSummaryRep] = {
    // Replaces each item's modification date with a fake one, one second earlier per position,
    // so that the dates descend in the order of the list.
    val now = new Date()
    (reps, 1 to reps.size).zipped.map { (p, n) =>
      // Any earlier lastModified is dropped; with n counting from 1, the third item gets now minus
      // 3000 ms.
      p.copy(lastModified = ModificationRep("", new Date(now.getTime - n * 1000)).some)
    }
  }
}

/**
 * Adding a kind here requires a new case in every match above.
 */
object FeedType {
  case object Recent extends FeedType
  case object WacRecent extends FeedType
  case object WacPopular extends FeedType
  case object WacTopGrossing extends FeedType
}
