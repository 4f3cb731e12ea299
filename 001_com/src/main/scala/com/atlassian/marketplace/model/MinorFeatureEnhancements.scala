/*
 * Declares MinorFeatureEnhancements as a singleton VersionFocus case, compared by identity.
 */
package com.atlassian.marketplace.model

case object MinorFeatureEnhancements extends VersionFocus
