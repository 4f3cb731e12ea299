/*
 * Declares MajorFeatureEnhancements, a singleton VersionFocus value usable directly in pattern
 * matches.
 */
package com.atlassian.marketplace.model

case object MajorFeatureEnhancements extends VersionFocus
