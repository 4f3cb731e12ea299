/*
 * Turns an uploaded plugin file into stored artifacts plus parsed descriptor details, and deletes
 * those stored files later. Validation copies the upload into a temporary file, parses it with the
 * plugin info tool, and on success stores the artifact and its descriptor bytes under fresh unique
 * names through MFile. Parse errors become a failed Validation with a user-facing message, and the
 * temporary file is deleted on every outcome. PluginArtifactType is a three-case ADT giving each
 * type's content type and file extension, used both to name uploads and to label stored files.
 */
package com.atlassian.marketplace.model

import scalaz._
import scalaz.Scalaz._
import scalaz.effect._
import com.atlassian.marketplace.{MFile, shows}
import com.atlassian.marketplace.io._
import java.io.{ByteArrayInputStream, InputStream}
import com.atlassian.plugin.tool.PluginArtifactDetails

sealed case class PluginArtifact(fileName: String, artifactType: PluginArtifactType,
  descriptorFileName: Option[String] = None)
{
  override lazy val toString: String =
    "PluginArtifact(fileName = %s, artifactType = %s, descriptorFileName = %s)".format(fileName, artifactType, descriptorFileName)
}

object PluginArtifact {
  implicit val ArtifactEqual: Equal[PluginArtifact] = Equal.equalA
  implicit lazy val ArtifactShow: Show[PluginArtifact] =
    shows { a: PluginArtifact => a.toString }

  /**
   * Deletes the artifact file first, then the descriptor file only when one was recorded;
   * otherwise the second step is a no-op unit.
   */
  def deleteM[M[+_]: Monad: MFile](a: PluginArtifact): M[Unit] =
    MFile.deleteFile(a.fileName) >> a.descriptorFileName.cata(MFile.deleteFile(_), ().point[M])

  /**
   * A None input does nothing and just returns unit in M.
   */
  def deleteIfM[M[+_]: Monad: MFile](oa: Option[PluginArtifact]): M[Unit] =
    oa.cata(deleteM[M](_), ().point[M])

  /**
   * Any exception from the parsing tool is caught inside IO and returned as a failed Validation,
   * so callers branch on the result instead of handling a throw.
   */
  def parsePluginDescriptor[M[+_]: MonadIO](artifactFile: File):
    M[Validation[Throwable, PluginDescriptorDetails]] =
  {
    IO {
      PluginDescriptorDetails.from(com.atlassian.plugin.tool.PluginInfoTool.parsePluginArtifact(artifactFile.file)).success
    }.except{ e => e.fail[PluginDescriptorDetails].point[IO] }.liftIO[M]
  }

  def validateAndCreateArtifact[M[+_]: MonadCatchIO: MFile](inputStream: => IO[InputStream], originalFileName: String,
      contentTypeHint: Option[String]):
    M[Validation[String, (PluginArtifact, PluginDescriptorDetails)]] =
  {
    // The name is kept if it already ends, case-insensitively, with a known extension; otherwise
    // an extension is appended from the content-type hint. For example, "addon" with hint
    // "application/java-archive" becomes "addon.jar". The OBR type is excluded from the lookup, so
    // hint "application/octet-stream" matches nothing and the name stays "addon".
    val adjustedFileName =
      if (PluginArtifactType.values.exists(t => originalFileName.toLowerCase.endsWith(t.fileExtension)))
        originalFileName
      else originalFileName + contentTypeHint.flatMap(ct => PluginArtifactType.values.find(t => t =/= ObrArtifactType && ct === t.contentType).
        map(_.fileExtension)).getOrElse("")
    // Maps the tool's known exception types to fixed messages; any other throwable gets the
    // generic message.
    def validationErrorMsg(ex: Throwable): String =
      ex match {
        case _: com.atlassian.plugin.tool.exceptions.InvalidPluginDescriptorException => "Invalid plugin descriptor (atlassian-plugin.xml)"
        case _: com.atlassian.plugin.tool.exceptions.PluginDescriptorNotFoundException => "Plugin descriptor (atlassian-plugin.xml) not found"
        case _: com.atlassian.plugin.tool.exceptions.PluginJarNotFoundException => "OBR file did not contain a valid plugin jar"
        case _: com.atlassian.plugin.tool.exceptions.UnknownArtifactTypeException => "File was not a JAR, OBR, or XML descriptor"
        case _ => "Unknown error in plugin file"
      }
    for {
      tempFile <- File.tempFile("mpac-upload-", some(adjustedFileName)).liftIO[M]
      result <- MonadCatchIO.ensuring(for {
        // The stream is copied into the temp file before parsing, because the parser reads from a
        // file on disk.
        _ <- bracketInputStream(inputStream) { tempFile.copyStream(_) }.liftIO[M]
        parsed <- parsePluginDescriptor[M](tempFile)
        result <- parsed.fold(
          { ex => validationErrorMsg(ex).fail.point[M] },
          { details => {
              for {
                // Artifact and descriptor get separate unique names, under the "artifact" and
                // "artifact"/"descriptor" prefixes respectively.
                fileName <- MFile.uniqueFileName(NonEmptyList.nels("artifact"), some(adjustedFileName))
                descriptorFileName <- MFile.uniqueFileName(NonEmptyList.nels("artifact", "descriptor"), some("atlassian-plugin.xml"))
                _ <-
                  bracketInputStreamM(tempFile.inputStream) { MFile.storeFile(fileName, details.artifactType.contentType, _) }
                _ <-
                  MFile.storeFile(descriptorFileName, XmlArtifactType.contentType, new ByteArrayInputStream(details.descriptor))
              } yield (PluginArtifact(fileName, details.artifactType, some(descriptorFileName)), details).success
            }
          }
        )
      } yield result,
      // Parse failures come back as a failed Validation rather than an exception, and ensuring
      // runs this delete on every outcome, thrown errors included.
      tempFile.delete.liftIO[M])
    } yield result
  }
}

sealed case class PluginDescriptorDetails(key: String, name: Option[String], version: Option[String],
  licensingEnabled: Boolean, pluginSystemVersion: PluginSystemVersion, artifactType: PluginArtifactType,
  descriptor: Array[Byte])
{
  override lazy val toString: String =
    "PluginDescriptorDetails(key = %s, artifactType = %s)".format(key, artifactType)
}

object PluginDescriptorDetails {
  def from(details: PluginArtifactDetails): PluginDescriptorDetails =
    // Name and version are wrapped with Option so null values from the tool become None.
    PluginDescriptorDetails(key = details.getKey, name = Option(details.getName), version = Option(details.getVersion),
      licensingEnabled = details.isLicensingEnabled, pluginSystemVersion = PluginSystemVersion.from(details.getPluginsVersion),
      artifactType = PluginArtifactType.from(details.getArtifactType), descriptor = details.getDescriptor)
}

// Simple instantiation of ADT pattern here.

@com.novus.salat.annotations.raw.Salat
sealed trait PluginArtifactType {
  def contentType: String =
    this match {
      case JarArtifactType => "application/java-archive"
      case ObrArtifactType => "application/octet-stream"
      case XmlArtifactType => "application/xml"
    }

  def fileExtension: String =
    this match {
      case JarArtifactType => ".jar"
      case ObrArtifactType => ".obr"
      case XmlArtifactType => ".xml"
    }
}

case object JarArtifactType extends PluginArtifactType
case object ObrArtifactType extends PluginArtifactType
case object XmlArtifactType extends PluginArtifactType

object PluginArtifactType {
  def from(at: com.atlassian.plugin.tool.PluginArtifactDetails.ArtifactType): PluginArtifactType =
    at match {
      case com.atlassian.plugin.tool.PluginArtifactDetails.ArtifactType.JAR => JarArtifactType
      case com.atlassian.plugin.tool.PluginArtifactDetails.ArtifactType.OBR => ObrArtifactType
      case com.atlassian.plugin.tool.PluginArtifactDetails.ArtifactType.XML => XmlArtifactType
    }

  /**
   * Order matters: lookups using find return the first matching type.
   */
  def values: List[PluginArtifactType] = List(JarArtifactType, ObrArtifactType, XmlArtifactType)

  implicit val PluginArtifactTypeEqual: Equal[PluginArtifactType] = Equal.equalA
}
