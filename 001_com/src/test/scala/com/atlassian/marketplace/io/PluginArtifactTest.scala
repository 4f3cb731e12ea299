/*
 * Feeds an in-memory plugin JAR to the artifact reader through two in-memory file backends and
 * checks what is read from its descriptors and which bytes are stored. The JAR holds a plugin
 * descriptor with key, name, version 1.2 and licensing enabled, and a marketing descriptor with a
 * banner image and one product compatibility range. One path validates a raw stream in plain IO
 * through MFile; the other reads an upload item through FileStore, with the map passed as the
 * reader's environment. Both write into the same map, which the tests read back by the artifact's
 * file name.
 */
package com.atlassian.marketplace.io

import com.atlassian.marketplace.{MFile, OptionIO, model}
import com.atlassian.marketplace.files.{FileStore, StoredFile}
import com.atlassian.plugin.marketing.bean.ProductEnum
import java.io.{ByteArrayInputStream, ByteArrayOutputStream, InputStream}
import java.util.zip.{ZipEntry, ZipOutputStream}
import org.apache.commons.fileupload.disk.DiskFileItem
import org.apache.commons.io.IOUtils.toByteArray
import org.junit.Test
import org.junit.Assert._
import scalaz._
import scalaz.effect.IO

class PluginArtifactTest {
  /**
   * Maps file name to content; JUnit builds a new instance for each test, so each test starts with
   * an empty map.
   */
  type Store = collection.mutable.Map[String, Array[Byte]]
  val stored: Store = collection.mutable.Map()

  val plugin = {
    val out = new ByteArrayOutputStream
    val zip = new ZipOutputStream(out)
    for ((name, xml) <- List(
        "atlassian-plugin.xml" -> """<atlassian-plugin key="org.example.hello" name="Hello" plugins-version="2">
          <plugin-info><version>1.2</version><param name="atlassian-licensing-enabled">true</param></plugin-info></atlassian-plugin>""",
        "atlassian-plugin-marketing.xml" -> """<atlassian-plugin-marketing><banner image="b.jpg"/>
          <compatibility><product name="jira" min="5.0" max="6.0"/></compatibility></atlassian-plugin-marketing>""")) {
      zip.putNextEntry(new ZipEntry(name))
      zip.write(xml.getBytes("UTF-8"))
    }
    zip.close()
    out.toByteArray
  }

  implicit val files: MFile[IO] = new MFile[IO] {
    // Serving finds nothing; the tests read stored bytes straight from the map instead.
    def serveFile[A](name: String)(f: StoredFile => IO[A]) = IO(Option.empty[A])
    def storeFile(name: String, contentType: String, is: InputStream) = IO(stored(name) = toByteArray(is))
    def deleteFile(name: String) = IO { stored -= name; () }
  }

  implicit val store: FileStore[Store] = new FileStore[Store] {
    def serve[A](name: String, f: StoredFile => IO[A]) = Kleisli[OptionIO, Store, A](_ => OptionT(IO(Option.empty[A])))
    // Writes into whichever map the Kleisli is run with, which the tests pass as stored.
    def store(name: String, contentType: String, is: InputStream) = Kleisli[IO, Store, Unit](s => IO(s(name) = toByteArray(is)))
    def delete(name: String) = Kleisli[IO, Store, Unit](s => IO { s -= name; () })
  }

  def upload(bytes: Array[Byte], name: String) =
    model.PluginArtifact.validateAndCreateArtifact[IO](IO(new ByteArrayInputStream(bytes)), name, None).unsafePerformIO

  @Test def readsTheDescriptor(): Unit = {
    // A pattern binding, so a failed validation throws a MatchError rather than failing an
    // assertion.
    val Success((artifact, d)) = upload(plugin, "hello.jar")
    assertEquals(("org.example.hello", Some("Hello"), Some("1.2"), true, model.PluginsTwo, model.JarArtifactType),
      (d.key, d.name, d.version, d.licensingEnabled, d.pluginSystemVersion, d.artifactType))
    // The stored bytes are the whole upload, unchanged.
    assertArrayEquals(plugin, stored(artifact.fileName))
  }

  @Test def reportsAFileThatIsNotAPlugin(): Unit =
    // Plain text is refused, and the message names the accepted kinds.
    assertEquals(Failure("File was not a JAR, OBR, or XML descriptor"), upload("hello".getBytes, "notes.txt"))

  @Test def readsTheMarketingDescriptor(): Unit = {
    // A size threshold of 1 << 20 bytes, far above this JAR's size, keeps the item's content in
    // memory.
    val fi = new DiskFileItem("file", "application/java-archive", false, "hello.jar", 1 << 20, null)
    val out = fi.getOutputStream
    out.write(plugin)
    out.close()
    // Runs create with stored as the environment; get throws if no artifact comes back.
    val a = PluginArtifact.create[Store](fi).run(stored).unsafePerformIO.get
    val c = a.marketing.get.getCompatibility.get(0)
    assertEquals(("b.jpg", ProductEnum.JIRA, "5.0", "6.0"), (a.marketing.get.getBanner.getImagePath, c.getProduct, c.getMin, c.getMax))
    // The descriptor's plugins-version "2" parses to PluginsTwo.
    assertEquals(("1.2", Some(model.PluginsTwo)), (a.config.get.getPluginInfo.getVersion, model.PluginSystemVersion.parse(a.config.get.getPluginsVersion)))
    assertArrayEquals(plugin, stored(a.fileName))
  }
}
