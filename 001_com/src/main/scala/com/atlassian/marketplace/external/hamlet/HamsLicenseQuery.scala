/*
 * Immutable records: a query keyed by sen, and its result, which nests one license detail with a
 * list of addon details.
 */
package com.atlassian.marketplace.external.hamlet

sealed case class HamsLicenseQuery(sen: String)
sealed case class HamsLicenseDetail(key: String, license: String, date: String, purchaser: String)
/**
 * The etag is stored beside the data, not inside it.
 */
sealed case class HamsLicenseQueryResult(data: HamsLicenseQueryResultData, etag: String)
sealed case class HamsLicenseQueryResultData(license: HamsLicenseDetail, addons: List[HamsLicenseDetail])
