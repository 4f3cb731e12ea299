/*
 * Wraps blocking I/O, stream handling, image resizing, timers and background jobs as scalaz IO
 * actions, so each side effect happens only when the returned action is performed. The stream
 * readers pair with the bracket helpers, which close the stream after `f` finishes or fails.
 * `resize` reads a stored image through a FileStore, re-encodes it and replaces any earlier
 * resized copy under a derived name. Scheduled and forked jobs perform their IO on a timer thread
 * or through the shared actor.
 */
package com.atlassian.marketplace

import java.awt.image.BufferedImage
import java.io.{ByteArrayInputStream, ByteArrayOutputStream, InputStream}
import java.util.{Timer, TimerTask, UUID}
import javax.imageio.ImageIO
import net.coobird.thumbnailator.Thumbnails
import org.joda.time.LocalTime
import org.scala_tools.time.Imports._
import scala.collection.JavaConversions._
import scala.util.control.Exception.catching
import scalaz._
import scalaz.concurrent.{Strategy, Actor}
import scalaz.effect.{MonadCatchIO, IO}
import scalaz.syntax.effect.all._
import com.atlassian.marketplace.files.{StoredFile, FileStore}
import com.atlassian.marketplace.model.{ServerNode, Image}
import eu.medsea.mimeutil.MimeUtil

package object io {
  type FilePath = String

  private val logger = org.slf4j.LoggerFactory.getLogger(getClass)

  // Runs the submitted jobs one after another.
  private lazy val actor = new Actor[IO[Unit]](_.unsafePerformIO)(Strategy.DefaultStrategy)

  def getCurrentDirectory: IO[String] =
    File(".").canonicalPath

  def closeStream(is: InputStream): IO[Unit] = IO(is.close)

  def resetStream(is: InputStream): IO[Unit] = IO(is.reset)

  def uuid: IO[String] = IO { UUID.randomUUID.toString }

  def currentTime: IO[DateTime] = IO { DateTime.now }

  def readType(fis: InputStream): OptionT[IO, eu.medsea.mimeutil.MimeType] =
    // MimeUtil returns an untyped Java collection, so only the first detected type is kept and
    // cast; no detected type gives None.
    OptionT(IO { MimeUtil.getMimeTypes(fis).headOption.map(_.asInstanceOf[eu.medsea.mimeutil.MimeType]) })
  def readImage(fis: InputStream): OptionT[IO, java.awt.image.BufferedImage] =
    OptionT(IO { Option(ImageIO.read(fis)) })
  def getContents(is: InputStream): IO[String] = IO {
    org.apache.commons.io.IOUtils.toString(is)
  }
  def readByteArray(is: InputStream): IO[Array[Byte]] = IO {
    org.apache.commons.io.IOUtils.toByteArray(is)
  }

  def bracketInputStream[A](getStream: => IO[InputStream])(f: InputStream => IO[A]): IO[A] =
    getStream.bracket(closeStream(_))(f)

  def bracketInputStreamM[M[+_]: MonadCatchIO, A](getStream: => IO[InputStream])(f: InputStream => M[A]): M[A] =
    getStream.liftIO[M].bracket(s => closeStream(s).liftIO[M])(f)

  def copyBufferedImage(image: BufferedImage, colorModelType: Int): BufferedImage = {
    val newImage = new BufferedImage(image.getWidth, image.getHeight, colorModelType)
    // Drawing onto a fresh image converts the pixels to `colorModelType`; the null argument means
    // no image observer is notified.
    newImage.getGraphics.drawImage(image, 0, 0, image.getWidth, image.getHeight, null)
    newImage
  }

  def resize[C: FileStore](image: Image, newWidth: Int, newHeight: Int, usage: String, newImageType: String = "png") = {
    case class ResizeResult(is: InputStream, w: Int, h: Int)

    def resizeFile(f: StoredFile): IO[Option[ResizeResult]] =
      // Any exception from reading, converting, scaling or encoding turns into None rather than a
      // failed IO.
      IO { catching(classOf[Exception]) opt {
        val imageStream = f.inputStream
        val originalImage = ImageIO.read(imageStream)
        val rgbImage = copyBufferedImage(originalImage, BufferedImage.TYPE_USHORT_555_RGB)
        val scaledBI = Thumbnails.of(rgbImage).size(newWidth, newHeight).outputQuality(0.8f).asBufferedImage
        val os = new ByteArrayOutputStream()
        ImageIO.write(scaledBI, newImageType, os)
        val is = new ByteArrayInputStream(os.toByteArray)
        ResizeResult(is, scaledBI.getWidth, scaledBI.getHeight)
      }}

    for {
      caughtResult <- FileStore[C].serve(image.fileName, resizeFile)
      resizeResult <- liftKOIO(caughtResult)
      // The extension is quoted so its dot is not a regex wildcard; e.g. "logo.png" with imageType
      // "png", usage "thumb" and newImageType "png" gives oldName(0) "logo" and newName
      // "logo_thumb.png".
      oldName = image.fileName.split(java.util.regex.Pattern.quote("." + image.imageType))
      newName = oldName(0) + "_" + usage + "." + newImageType
      // Deleting first lets the store that follows replace an existing resized copy under the same
      // name.
      _ <- FileStore[C].delete(newName).liftMK[OptionT]
      _ <- FileStore[C].store(newName, newImageType, resizeResult.is).liftMK[OptionT]
    } yield Image(newName, resizeResult.w, resizeResult.h, newImageType, image.altText)
  }

  def schedule(timer: Timer)(first: Duration, period: Duration)(r: => IO[Unit]): IO[Unit] =
    IO { timer.schedule(task(r), first.getMillis, period.getMillis) }

  def scheduleOnce(timer: Timer)(first: Duration)(r: => IO[Unit]): IO[Unit] =
    IO { timer.schedule(task(r), first.getMillis) }

  def scheduleDailyAt(timer: Timer)(first: LocalTime)(r: => IO[Unit]): IO[Unit] =
    for {
      now <- currentTime
      firstToday <- IO(first.toDateTimeToday)
      // A time already passed today moves to tomorrow: at 14:00 with `first` 09:00, the first run
      // is 19 hours away and then repeats every 24 hours.
      firstTime = firstToday.plusDays(if (firstToday < now) 1 else 0)
      untilFirst = new Duration(now, firstTime)
      _ <- schedule(timer)(untilFirst, 24.hours)(r)
    } yield Unit

  /**
   * `r` is by-name, so each timer firing performs the action afresh.
   */
  private def task(r: => IO[Unit]): TimerTask = new TimerTask { def run = r.unsafePerformIO }

  def forkIO(job: => IO[Unit]): IO[Unit] =
    // Failures are logged by `except` and never reach the actor; the actor runs queued jobs one
    // after another.
    IO(actor ! (job except { e => IO(logger.error("Failure while executing scheduled job", e)) }))

  def nodeId: IO[ServerNode.Id] =
    IO { ServerNode.Id(java.lang.management.ManagementFactory.getRuntimeMXBean.getName) }
}
