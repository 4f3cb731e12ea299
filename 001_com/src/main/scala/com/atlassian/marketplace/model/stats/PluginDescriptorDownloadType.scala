/*
 * Marks descriptor downloads, which DownloadRecorder skips without any lookup.
 */
package com.atlassian.marketplace.model.stats

case object PluginDescriptorDownloadType extends DownloadType
