/*
 * Builds PluginExpr and FileExpr programs as chains of flatMap and runs them through the in-memory
 * interpreters, PluginExprEval and FileExprEval, checking the values they yield. The plugin
 * program creates two plugins, gives one a version, records downloads, adds a review, then reads
 * plugins back by key and by popularity. The file program stores a file once and serves it twice.
 */
package com.atlassian.marketplace.expr

import java.io.ByteArrayInputStream
import java.util.Date
import com.atlassian.marketplace.io.readByteArray
import com.atlassian.marketplace.expr.PluginExpr._
import com.atlassian.marketplace.expr.eval.inmemory.{FileExprEval, PluginExprEval}
import com.atlassian.marketplace.model._
import org.junit.Assert._
import org.junit.Test

class PluginExprTest {
  val v = PluginVersion(buildNumber = 2L, version = "1.0", release = Release(new Date, User.Id(1)),
    status = PluginVersionPublished, supportType = VendorSupported, pluginSystemVersion = PluginsTwo,
    links = ReleaseLinks(), deployable = true, license = BSD, stable = true)
  /**
   * The key is fixed first and the id is left open, so createPlugin can call the function with the
   * id it assigns.
   */
  def plugin(key: String)(id: java.lang.Long) =
    Plugin(_id = id, name = key, pluginKey = key, vendorId = Vendor.Id(1), approval = PluginApproved)
  def download(p: Plugin) = recordDownload[PluginExpr](p, v, None, None, None, None, None, None)

  @Test def aPluginProgramRunsThroughTheInMemoryInterpreter(): Unit = {
    val review = Review(Review.Id("r1"), 2L, User.Id(7), FourStars, new Date)
    val program = for {
      a <- createPlugin[PluginExpr](plugin("a"))
      b <- createPlugin[PluginExpr](plugin("b"))
      _ <- updatePlugin[PluginExpr](a, a.addOrReplaceVersion(v, Modification(new Date, User.Id(1))))
      _ <- download(b)
      _ <- download(a)
      _ <- download(b)
      // run unwraps the optional result into an Option; the test keeps the pair's second element,
      // which must equal the review added.
      r <- addReview[PluginExpr](a, review).run
      found <- findPluginByKey[PluginExpr]("a").run
      popular <- findPlugins[PluginExpr](PluginQuery(kind = Popular), None)
    } yield (r.map(_._2), found, popular)
    // The interpreter returns a triple, and only its first part, the program's own value, is
    // checked here.
    val ((r, found, popular), _, _) = PluginExprEval(program, Map(), 1)
    assertEquals(Some(review), r)
    assertEquals((List(v), List(review)), (found.get.versions, found.get.reviews))
    // b was downloaded twice and a once, so b comes first.
    assertEquals(List("b", "a"), popular.xs.map(_.pluginKey).toList)
  }

  @Test def aStoredFileIsServedWholeEachTime(): Unit = {
    val serve = FileExpr.serveFile[FileExpr, String]("f")(sf => readByteArray(sf.get.inputStream) map (new String(_)))
    // The stored stream is read once, yet both serves must give "ab", so serving reads the stored
    // bytes afresh each time rather than consuming them.
    val program = FileExpr.storeFile[FileExpr]("f", "text/plain", new ByteArrayInputStream("ab".getBytes)) flatMap (_ => serve) flatMap (a => serve map ((a, _)))
    assertEquals(("ab", "ab"), FileExprEval(program, Map()).unsafePerformIO._1)
  }
}
