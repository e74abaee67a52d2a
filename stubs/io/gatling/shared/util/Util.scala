// Stand-in for the load-testing engine that hosts the plug-in: pooled string builders and trust managers.
package io.gatling.shared.util

import java.io.FileInputStream
import java.security.KeyStore
import java.security.cert.CertificateFactory
import javax.net.ssl.TrustManagerFactory

import scala.jdk.CollectionConverters._
import scala.util.Using

final class StringBuilderPool {
  private val pool = ThreadLocal.withInitial[java.lang.StringBuilder](() => new java.lang.StringBuilder(512))

  def get(): java.lang.StringBuilder = {
    val builder = pool.get()
    builder.setLength(0)
    builder
  }
}

object Ssl {
  /** A trust manager factory trusting the X.509 certificate(s) in the file at that path. */
  def newTrustManagerFactory(storeType: Option[String], file: String, password: String, algorithm: Option[String]): TrustManagerFactory = {
    val certificates = Using.resource(new FileInputStream(file))(CertificateFactory.getInstance("X.509").generateCertificates(_)).asScala
    val keyStore = KeyStore.getInstance(storeType.getOrElse(KeyStore.getDefaultType))
    keyStore.load(null, password.toCharArray)
    certificates.zipWithIndex.foreach { case (certificate, index) => keyStore.setCertificateEntry(s"certificate-$index", certificate) }
    val trustManagerFactory = TrustManagerFactory.getInstance(algorithm.getOrElse(TrustManagerFactory.getDefaultAlgorithm))
    trustManagerFactory.init(keyStore)
    trustManagerFactory
  }
}
