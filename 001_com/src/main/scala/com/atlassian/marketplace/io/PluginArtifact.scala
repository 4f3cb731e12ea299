/*
 * Turns an uploaded plugin jar into a stored artifact and then into a published plugin version
 * record. `create` reads the upload into memory and extracts plugin details from the jar. It then
 * detects the file type and stores the jar under a fresh UUID-based path through the FileStore.
 * `versionFrom` resolves each declared product compatibility against the ApplicationStore and
 * builds a `PluginVersion` from the artifact's config and marketing beans.
 */
package com.atlassian.marketplace.io

import com.atlassian.marketplace._
import model._
import files.FileStore

import java.io.ByteArrayInputStream
import java.io.IOException
import java.io.InputStream
import java.util.Date

import com.atlassian.plugin.tool.PluginInfoTool
import org.apache.commons.fileupload.FileItem
import scalaz._
import scalaz.Scalaz._
import scalaz.effect._

import scala.collection.JavaConverters._

case class PluginArtifact(marketing: Option[com.atlassian.plugin.marketing.bean.PluginMarketing],
                          config: Option[com.atlassian.plugin.tool.bean.PluginConfigurationBean],
                          fileName: String)

object PluginArtifact
{
    def create[C: FileStore](fi: FileItem) = {
        def getByteStream(item: FileItem): IO[ByteArrayInputStream] =
            IO { new ByteArrayInputStream(item.get) }

        // IO failures while reading the jar yield no details
        def readDetails(fis: InputStream): OptionT[IO, com.atlassian.plugin.tool.PluginDetails] =
            // `validating` turns an `IOException` into a failure and `toOption` maps it to `None`,
            // so the `OptionT` chain stops and no file is stored.
            OptionT(IO { validating(classOf[IOException]) { PluginInfoTool.getPluginDetailsFromJar(fis) }.toOption })

        val go = (c: C) => (fis: ByteArrayInputStream) =>
            for {
                details      <- readDetails(fis)
                // Reading details advances the in-memory stream, so it is rewound before type
                // detection reads from the start.
                _            <- resetStream(fis).liftM[OptionT]
                mimeType     <- readType(fis)
                artifactUuid <- uuid.liftM[OptionT]
                filename      = "pluginArtifact/" + artifactUuid + ".jar"
                // Type detection advances the stream again, so it is rewound once more before the
                // full jar is stored.
                _            <- resetStream(fis).liftM[OptionT]
                _            <- FileStore[C].store(filename, mimeType.toString, fis)(c).liftM[OptionT]
            } yield PluginArtifact(
                Option(details.getMarketingBean),
                Option(details.getPluginBean),
                filename
            )

        // `bracket` runs `closeStream` on the byte stream whether `go` succeeds, yields `None` or
        // fails.
        Kleisli((c: C) => getByteStream(fi).bracket(closeStream)(go(c)(_).run))
    }

    def versionFrom[C: ApplicationStore](artifact: PluginArtifact, user: User) = {
        def compatibility(pc: com.atlassian.plugin.marketing.bean.ProductCompatibility) =
            for {
                // The product name is lowercased to form the application key. A min or max string
                // matching no version of that application gives `None` from `versionBound`.
                app <- ApplicationStore[C].findByKey(pc.getProduct.name.toLowerCase)
                min <- liftKOIO(versionBound(app, pc.getMin))
                max <- liftKOIO(versionBound(app, pc.getMax))
            } yield Compatibility(
                application = app._id,
                min = min,
                max = max
            )

        def versionBound(app: Application, version: String): Option[Application.BuildNumber] =
            app.versions.find(_.version === version).map(_.buildNumber)

        for {
            pcb <- liftKOIO(artifact.config)
            pm <- liftKOIO(artifact.marketing)
            // `sequenceU` turns the list of per-compatibility computations into one computation
            // yielding the list; no compatibilities yields an empty list.
            compatibilities <- pm.getCompatibility.asScala.toList.map(compatibility).sequenceU
        } yield PluginVersion(
            buildNumber = Plugin.BuildNumber(10),
            version = pcb.getPluginInfo.getVersion,
            release = Release(new Date, user._id),
            status = PluginVersionPublished,
            supportType = VendorSupported,
            pluginSystemVersion = PluginSystemVersion.parse(pcb.getPluginsVersion).getOrElse(NotAPlugin),
            links = ReleaseLinks(),
            deployable = true,
            license = CommercialLicense,
            stable = true,
            summary = some("Add-on summary will go here"),
            compatibilities = compatibilities,
            lastModified = some(Modification(new Date, user._id))
        )
    }
}
