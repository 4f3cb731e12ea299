/*
 * Marks binary downloads, the only kind DownloadRecorder records.
 */
package com.atlassian.marketplace.model.stats

case object PluginBinaryDownloadType extends DownloadType
