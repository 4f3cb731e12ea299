/*
 * Wraps a java.io.File so that each filesystem query or change is a scalaz IO action, run only
 * when the IO is executed. Instances come only from the companion, which fixes an absolute path
 * when the File is built. "/" derives child paths without touching disk.
 */
package com.atlassian.marketplace.io

import java.io.{FileInputStream, FileOutputStream, InputStream}

import org.apache.commons.io.FileUtils
import scalaz.effect.IO

sealed trait File {
  val path: FilePath

  def file: java.io.File

  def canonicalPath: IO[FilePath] = IO {
    file.getCanonicalPath
  }

  def absolutePath: IO[FilePath] = IO {
    file.getAbsolutePath
  }

  def delete: IO[Boolean] = IO {
    file.delete
  }

  def exists: IO[Boolean] = IO {
    file.exists
  }

  def isFile: IO[Boolean] = IO {
    file.isFile
  }

  def isDirectory: IO[Boolean] = IO {
    file.isDirectory
  }

  def isReadable: IO[Boolean] = IO {
    file.canRead
  }

  def isWritable: IO[Boolean] = IO {
    file.canWrite
  }

  def mkdir: IO[Boolean] = IO {
    file.mkdir
  }

  def mkdirs: IO[Boolean] = IO {
    file.mkdirs
  }

  def toURI = IO {
    file.toURI
  }

  def /(s: String): File =
    File(new java.io.File(file, s).getPath)

  def writeStr(s: String): IO[Unit] = IO {
    var fos: FileOutputStream = null
    try {
      fos = new FileOutputStream(file)
      // getBytes uses the platform default charset, and the stream is opened without append, so
      // any existing content is replaced.
      fos.write(s.getBytes)
    } finally {
      // fos stays null if the FileOutputStream constructor throws, so close is skipped then.
      if (fos ne null) { fos.close() }
    }
  }

  /**
   * The caller owns the returned stream and must close it.
   */
  def inputStream: IO[InputStream] =
    IO(new FileInputStream(file))

  def copyStream(is: InputStream): IO[Unit] =
    IO(FileUtils.copyInputStreamToFile(is, file))
}

object File {
  def apply(p: FilePath): File = {
    fromFile(new java.io.File(p))
  }

  private[this] def fromFile(f: java.io.File): File = {
    new File {
      // This is resolved eagerly, outside IO, so a relative name is fixed against the working
      // directory when the File is created.
      val path = f.getAbsolutePath
      val file = f
    }
  }

  def tempFile(prefix: String, suffix: Option[String] = None): IO[File] = IO {
    fromFile(java.io.File.createTempFile(prefix, suffix.getOrElse("")))
  }
}
