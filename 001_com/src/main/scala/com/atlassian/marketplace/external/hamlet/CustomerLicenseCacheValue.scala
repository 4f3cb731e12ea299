/*
 * Holds a cached customer-license search result together with the time it was stored.
 */
package com.atlassian.marketplace.external.hamlet

import org.joda.time.DateTime

case class CustomerLicenseCacheValue(time: DateTime, value: List[HamsCustomerLicense]) extends CacheValue
