package com.atlassian.marketplace.model

import org.junit.Test
import org.junit.Assert._

/** A review's rating (1 to 4) is read into Stars, and a listing shows the average of them. */
class StarsTest {
  @Test def readsRatingsAndAveragesThem(): Unit = {
    val stars = List(1, 4, 4, 9).flatMap(Stars.read(_))
    assertEquals(List(OneStar, FourStars, FourStars), stars)
    assertEquals(3.0f, Stars.average(stars), 0f)
    assertEquals(2.5f, Stars.average(List(OneStar, FourStars)), 0f)
    assertEquals(0f, Stars.average(Nil), 0f)
  }
}
