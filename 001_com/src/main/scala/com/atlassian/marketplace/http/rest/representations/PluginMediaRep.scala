/*
 * Gathers a plugin's media: required icons, an optional banner and YouTube id, and screenshots.
 */
package com.atlassian.marketplace.http.rest.representations

case class PluginMediaRep(
  icons: IconsRep,
  banner: Option[BannerRep],
  youtubeId: Option[String],
  screenshots: Iterable[ScreenshotRep]
) extends Representation
