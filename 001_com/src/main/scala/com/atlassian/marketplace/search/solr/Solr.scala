package com.atlassian.marketplace.search.solr

import com.atlassian.marketplace._
import com.atlassian.marketplace.io._
import com.atlassian.marketplace.model._
import com.atlassian.marketplace.model.stats.DownloadTallyStore
import com.atlassian.marketplace.search.Search

import java.io.InputStream

import org.apache.solr.core.CoreContainer
import org.apache.solr.client.solrj._
import org.apache.solr.client.solrj.embedded.EmbeddedSolrServer
import org.apache.solr.client.solrj.impl.HttpSolrServer

import scalaz.Kleisli._
import scalaz.effect._
import scalaz.syntax.monad._
import scalaz.syntax.show._

/**
 * Provides lifecycle management of Solr servers, and ties together the model/repo type classes and the
 * search implementation.
 */
case class Solr[S](server: SolrServer, store: S)

object Solr
{
  private def remote(uri: AbsoluteURI): HttpSolrServer =
    new HttpSolrServer(uri.shows)

  private def embedded(home: String): IO[EmbeddedSolrServer] = {
    def resourceStream(s: String): IO[InputStream] = IO {
      getClass.getResourceAsStream(s)
    }

    def copyResource(src: String, dest: File): IO[Unit] =
      resourceStream("/solr/" + src).bracket(closeStream)(s => dest.copyStream(s))
    
    def mk(): IO[EmbeddedSolrServer] = IO {
      // Solr reads this system-wide property when the container initializes, so it has to be set
      // before the next line and applies to the whole JVM.
      System.setProperty("solr.solr.home", home)
      val container = new CoreContainer.Initializer().initialize()
      new EmbeddedSolrServer(container, "")
    }
    
    val conf = File(home) / "collection1" / "conf"
    
    // The config files must be on disk before mk(), because the container reads the
    // collection1/conf directory when it starts.
    for {
      _ <- conf.mkdirs
      // The dev variant of the config is installed under the name Solr expects.
      _ <- copyResource("solrconfig.xml.dev", conf / "solrconfig.xml")
      _ <- copyResource("schema.xml", conf / "schema.xml")
      _ <- copyResource("stopwords.txt", conf / "stopwords.txt")
      server <- mk()
    } yield server
  }
  
  /**
   * Initializes a [[Solr]] instance according to the provided configuration. If this uses an
   * embedded Solr server, it will also perform a complete reindex of the data in the context.
   */
  def init[C : DownloadTallyStore : VendorStore : PluginStore : ApplicationStore](config: SolrConfig, store: C): IO[Solr[C]] = {
    config match {
      case EmbeddedSolrConfig(home)   =>
        // An embedded index always starts from a full reindex of the store.
        embedded(home) map { e => (e, Solr(e, store)) } flatMap { case (_, s) =>
          (SolrSearch[C].reindex(s) map { _ => s }).onException(destroy(s))
        }
      case RemoteSolrConfig(uri)      => Solr(remote(uri), store).point[IO]
    }
  }
  
  /**
   * Cleans up any resources used by Solr, if applicable.
   */
  def destroy[S](s: Solr[S]): IO[Unit] = s.server match {
    // Only an embedded server owns a container that needs shutting down. A remote server needs no
    // cleanup.
    case e: EmbeddedSolrServer  => IO(e.shutdown())
    case _                      => ().point[IO]
  }
  
  /**
   * Initializes a Solr instance with [[Solr.init]], performs the given operation, and then calls
   * [[Solr.destroy]]. 
   */
  def withSolr[A, C : DownloadTallyStore : VendorStore : PluginStore : ApplicationStore]
    (config: SolrConfig, context: C)(f: Solr[C] => IO[A]): IO[A] =
  {
    // bracket runs destroy even when f fails.
    init(config, context).bracket(destroy[C])(f)
  }
  
  implicit def SolrSearch[S : ApplicationStore : PluginStore : VendorStore : DownloadTallyStore]: Search[Solr[S]] = new SolrSearch[S] {
    val PluginS = PluginStore[S]
    val AppS = ApplicationStore[S]
    val VendorS = VendorStore[S]
    val DownloadTallyS = DownloadTallyStore[S]
  }
}
