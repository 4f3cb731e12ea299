/*
 * Defines MajorSecurityFixes as one VersionFocus object; every reference is the same instance.
 */
package com.atlassian.marketplace.model

case object MajorSecurityFixes extends VersionFocus
