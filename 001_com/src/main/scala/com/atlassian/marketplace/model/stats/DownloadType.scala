/*
 * Abstract tag for a download's kind; only binary downloads get recorded.
 */
package com.atlassian.marketplace.model.stats

abstract class DownloadType
