/*
 * Builds carousel-sized copies of each stored plugin's banner image and each version's screenshot
 * images, then writes every rebuilt plugin back to the store. Plugins are streamed from the store
 * sorted by id, and each one runs through a Kleisli step over the application context. Resizing
 * itself is performed eagerly inside that step with the outer context, not the one the Kleisli
 * receives.
 */
package com.atlassian.marketplace.model.mongo.script

import com.atlassian.marketplace.context.ApplicationContext._
import com.atlassian.marketplace.context.ApplicationContext
import com.atlassian.marketplace.model.mongo.MongoContext
import com.atlassian.marketplace.model
import com.atlassian.marketplace.pointK
import model._
import scalaz.effect.IO
import scalaz.{Kleisli, StreamT}
import com.atlassian.marketplace.io._

/**
 * ResizeAllTheImages is a script that creates carousel-sized copies of every plugin's banner and screenshot images
 * and saves the updated plugins.
 */
object ResizeAllTheImages {

  def main(args: Array[String]) {
    // Nothing runs until unsafePerformIO executes the IO built by runScript.
    runScript(doAllTheThings, "resize plugin images")(args).unsafePerformIO()
  }

  def doAllTheThings(c: ApplicationContext, mongo: MongoContext): IO[Stream[Unit]] = {

    def resizeAllTheImages(plugin: Plugin): Kleisli[IO, ApplicationContext, Unit] = {

      def resizeThisImage(image: Image): Option[Image] = {
        // Blocks on the resize immediately, so a None result leaves that carouselImage empty.
        resize[ApplicationContext](image, PluginBanner.carouselWidth, PluginBanner.carouselHeight,
          "crsl").run(c).run.unsafePerformIO()
      }
      println("Starting resize for: " + plugin.name)
      for {
        resizedBanner <- pointK[IO, ApplicationContext, Option[PluginBanner]](plugin.banner).map(_.map(banner =>
          banner.copy(carouselImage = resizeThisImage(banner.image))))
        resizedVersions <- pointK[IO, ApplicationContext, List[PluginVersion]](plugin.versions.map(v => v.copy(
          screenshots = v.screenshots.map(screenshot => screenshot.copy(
            carouselImage = resizeThisImage(screenshot.image))))))
        _ = println("Resized Images for plugin: " + plugin.name)
        np = plugin.copy(versions = resizedVersions, banner = resizedBanner)
        // Passes both the original and the rebuilt plugin, so the store sees what is being
        // replaced.
        _ <- PluginStore(PluginStoreApp).update(plugin, np)
      } yield ()
    }

    val store = PluginStore(PluginStoreApp)
    (for {
      plugin <- store.findAll(query = PluginQuery(sort = ById))
      // Lifting into StreamT processes plugins one after another within the same stream.
      _ <- resizeAllTheImages(plugin).liftMK[StreamT]
    } yield ()).run(c).toStream
  }
}
