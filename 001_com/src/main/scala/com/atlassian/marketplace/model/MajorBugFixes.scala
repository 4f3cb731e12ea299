/*
 * Defines MajorBugFixes, a single shared VersionFocus instance; toString gives "MajorBugFixes".
 */
package com.atlassian.marketplace.model

case object MajorBugFixes extends VersionFocus
