/*
 * Pairs a DownloadTally with a Long identifier named _id.
 */
package com.atlassian.marketplace.model.stats

case class DownloadTallyWrapper(_id: java.lang.Long, value: DownloadTally)
