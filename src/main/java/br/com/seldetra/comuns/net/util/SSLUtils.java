package br.com.seldetra.comuns.net.util;

import br.com.seldetra.comuns.BRyNET.ConfiancaSemValidacao;
import br.com.seldetra.comuns.BRyNET.UtilitariosIO;
import br.com.seldetra.comuns.net.excecoes.ExcecaoAbrirKeystore;
import br.com.seldetra.comuns.net.excecoes.ExcecaoComunicacao;
import br.com.seldetra.comuns.net.excecoes.ExcecaoInicializaoSSL;
import br.com.seldetra.comuns.net.excecoes.ExcecaoLeituraArquivo;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Classe utilitária para setar os dados relativos a certificados da API
 *
 */
public class SSLUtils {

    private static final Logger LOGGER = LoggerFactory.getLogger(SSLUtils.class);

    private static final String ALGORITMO_KEYMANAGER = "SunX509";

    private static final String TIPO_KEYSTORE_PADRAO = "pkcs12";

    /**
     * Holds only static helpers and is never instantiated.
     */
    private SSLUtils() {
        super();
    }

    /**
     * Seta os dados relativos a certificados.
     * @param keyStore - InputStream do keyStore
     * @param senhaKeyStore - senha do keyStore
     * @param tipoKeyStore - tipo do keyStore
     * @param trustStore - InputStream do trustStore
     * @param senhaTrustStore - senha do trustStore
     * @param tipoTrustStore - tipo do trustStore
     * @param ctx - SSLContext
     * @throws ExcecaoComunicacao
     */
    public static void setSSLParams(InputStream keyStore, String senhaKeyStore, String tipoKeyStore,
            InputStream trustStore, String senhaTrustStore, String tipoTrustStore, SSLContext ctx) throws ExcecaoComunicacao {
        // Every setSSLParams overload replaces the JVM-wide default HttpsURLConnection socket
        // factory.
        TrustManagerFactory tmf = null;
        KeyManagerFactory kmf = null;

        // A null or empty type falls back to pkcs12 for the key store and JKS for the trust store.
        String auxTipoKeyStore = TIPO_KEYSTORE_PADRAO;
        String auxTipoTrustStore = "JKS";
        if((tipoKeyStore != null) && !"".equals(tipoKeyStore)){
            auxTipoKeyStore = tipoKeyStore;
        }
        if((tipoTrustStore != null) && !"".equals(tipoTrustStore)){
            auxTipoTrustStore = tipoTrustStore;
        }

        // The caller owns the streams and they are not closed here. A null stream skips that
        // factory, so SSLContext.init uses the default managers for that side.
        try {
            if(keyStore != null){
                kmf = criarKeyManagerFactory(keyStore, senhaKeyStore, auxTipoKeyStore);
            }
            if(trustStore != null){
                tmf = criarTrustManagerFactory(trustStore, senhaTrustStore, auxTipoTrustStore);
            }

            // A context created here is local. The caller gets nothing back except the new default
            // socket factory.
            if(ctx == null) {
                ctx = SSLContext.getInstance("TLS");
            }

            inicializarContexto(ctx, tmf, kmf);

        } catch(final Exception erro) {
            // tratarErro always throws. A null password therefore surfaces as
            // ExcecaoInicializaoSSL, through the NullPointerException from toCharArray.
            tratarErro(erro);
        }
    }

    /**
     * Habilita ou desabilita a renegociação insegura do TLS através da propriedade
     * "sun.security.ssl.allowUnsafeRenegotiation".
     * @param valor
     */
    public static void setAllowUnsafeRenegotiation(final boolean valor) {
        // Sets a JVM-wide system property; the value is stored as "true" or "false".
        System.setProperty("sun.security.ssl.allowUnsafeRenegotiation", Boolean.toString(valor));

    }


    public static void setDefaultSSLSocketFactory(final SSLSocketFactory factory){
    	HttpsURLConnection.setDefaultSSLSocketFactory(factory);
    }

    /**
     * Builds the factory with no key managers and a ConfiancaSemValidacao trust manager. It does
     * not install it; pass it to setDefaultSSLSocketFactory to do that.
     */
    public static SSLSocketFactory getSSLSocketFactorySemValidacao() throws ExcecaoInicializaoSSL{
        SSLSocketFactory factory = null;
        try {
            factory = criarSocketFactory(null, new TrustManager[] {new ConfiancaSemValidacao()});
        } catch (KeyManagementException e) {
            throw new ExcecaoInicializaoSSL(e);
        } catch (NoSuchAlgorithmException e) {
            throw new ExcecaoInicializaoSSL(e);
        }
        return factory;
    }

    /**
     * Only sets system properties and builds no context. A null argument makes System.setProperty
     * throw NullPointerException.
     */
    public static void setSSLTrustStore(final String trustStore, final String trustStorePasswd) {
        System.setProperty("javax.net.ssl.trustStore", trustStore);
        System.setProperty("javax.net.ssl.trustStorePassword", trustStorePasswd);
    }

    public static void setCertificateAuthenticationKeyStore(final String keyStore,
            final String keyStorePasswd, final String keyStoreType) {
        System.setProperty("javax.net.ssl.keyStore", keyStore);
        System.setProperty("javax.net.ssl.keyStorePassword", keyStorePasswd);
        System.setProperty("javax.net.ssl.keyStoreType", keyStoreType);
    }

    /**
     * Uses pkcs12 as the key store type.
     */
    public static void setCertificateAuthenticationKeyStore(final String keyStore, final String keyStorePasswd) {
        setCertificateAuthenticationKeyStore(keyStore, keyStorePasswd, TIPO_KEYSTORE_PADRAO);
    }

    /**
     * Seta os dados relativos a certificados.
     * @param keyStore - caminho do keyStore
     * @param keyStorePasswd - senha do keyStore
     * @param trustStore - caminho do trustStore
     * @param trustStorePasswd - senha do trustStore
     */
    public static void setSSLParams(final String keyStore, final String keyStorePasswd, final String trustStore, final String trustStorePasswd) throws ExcecaoComunicacao {
        setSSLParams(keyStore, keyStorePasswd, TIPO_KEYSTORE_PADRAO, trustStore, trustStorePasswd);
    }

    /**
     * Seta os dados relativos a certificados.
     * @param keyStore - caminho do keyStore
     * @param keyStorePasswd - senha do keyStore
     * @param keyStoreType - tipo do keyStore
     * @param trustStore - caminho do trustStore
     * @param trustStorePasswd - senha do trustStore
     * @throws ExcecaoComunicacao
     */
    public static void setSSLParams(final String keyStore, final String keyStorePasswd, final String keyStoreType, final String trustStore, final String trustStorePasswd) throws ExcecaoComunicacao {
        // Uses JKS as the trust store type.
        setSSLParams(keyStore, keyStorePasswd, keyStoreType, trustStore, trustStorePasswd, "JKS");
    }

    /**
     * Seta os dados relativos a certificados.
     * @param keyStore - caminho do keyStore
     * @param keyStorePasswd - senha do keyStore
     * @param keyStoreType - tipo do KeyStore
     * @param trustStore - caminho do trustStore
     * @param trustStorePasswd - senha do truststore
     * @param trustStoreType - tipo do TrustStore
     */
    public static void setSSLParams(final String keyStore, final String keyStorePasswd, final String keyStoreType, final String trustStore, final String trustStorePasswd, final String trustStoreType) throws ExcecaoComunicacao {
        // A null or empty path skips that store, leaving the default managers for that side. Each
        // call builds a new TLS context.
        SSLSocketFactory factory = null;
        TrustManagerFactory tmf = null;
        KeyManagerFactory kmf = null;

        String auxTipoKeyStore = TIPO_KEYSTORE_PADRAO;
        String auxTipoTrustStore = "JKS";
        if((keyStoreType != null) && !"".equals(keyStoreType)){
            auxTipoKeyStore = keyStoreType;
        }
        if((trustStoreType != null) && !"".equals(trustStoreType)){
            auxTipoTrustStore = trustStoreType;
        }

        try {
            if(keyStore != null && !"".equals(keyStore)){
                kmf = criarKeyManagerFactoryArquivo(keyStore, keyStorePasswd, auxTipoKeyStore);
            }
            if(trustStore != null && !"".equals(trustStore)){
                tmf = criarTrustManagerFactoryArquivo(trustStore, trustStorePasswd, auxTipoTrustStore);
            }

            factory = criarSocketFactory(kmf == null ? null : kmf.getKeyManagers(),
            		tmf == null ? null : tmf.getTrustManagers());
            LOGGER.info("Setando nova SSLSocketFactory: cert[{}], trustStore[{}]", keyStore, trustStore);
            HttpsURLConnection.setDefaultSSLSocketFactory(factory);
        } catch(final Exception erro) {
            tratarErro(erro);
        }
    }

    /**
     * Seta os dados relativos a certificados.
     * @param keyStore - byte[] do keyStore
     * @param senhaKeyStore - senha do keyStore
     * @param tipoKeyStore - tipo do keyStore
     * @param trustStore - byte[] do trustStore
     * @param senhaTrustStore - senha do trustStore
     * @param tipoTrustStore - tipo do trustStore
     * @param ctx - SSLContext
     * @throws ExcecaoComunicacao
     */
    public static void setSSLParams(final byte[] keyStore, String senhaKeyStore, final String tipoKeyStore,
            final byte[] trustStore, String senhaTrustStore, final String tipoTrustStore, SSLContext ctx) throws ExcecaoComunicacao {

    	// Only the temp file suffix depends on the type: null or pkcs12 in any case gives ".p12",
    	// any other type gives "." plus the type, for example "jks" gives ".jks".
    	String ksFilePath = "";
        if((tipoKeyStore == null) || TIPO_KEYSTORE_PADRAO.equalsIgnoreCase(tipoKeyStore)){
            ksFilePath += ".p12";
        } else {
            ksFilePath += ".".concat(tipoKeyStore);
        }

        String tsFilePath = "";
        if((tipoTrustStore == null) || TIPO_KEYSTORE_PADRAO.equalsIgnoreCase(tipoTrustStore)){
            tsFilePath += ".p12";
        } else {
            tsFilePath += ".".concat(tipoTrustStore);
        }

        try {
            // The stores are written to temp files so the path-based overload can load them.
            ksFilePath = Files.createTempFile("bry_net_keystore", ksFilePath).toString();
            UtilitariosIO.gravar(ksFilePath, keyStore);
        } catch (final IOException erro) {
            throw new ExcecaoAbrirKeystore("erro.escrita.keystore.arquivotemporario", erro);
        }

        try {
            tsFilePath = Files.createTempFile("bry_net_truststore", tsFilePath).toString();
            UtilitariosIO.gravar(tsFilePath, trustStore);
        } catch (final IOException e) {
            throw new ExcecaoAbrirKeystore("erro.escrita.truststore.arquivotemporario", e);
        }

        // The original types are passed through, so a null type still falls back to the defaults
        // inside that overload.
        try {
            setSSLParams(ksFilePath, senhaKeyStore, tipoKeyStore, tsFilePath, senhaTrustStore, tipoTrustStore, ctx);
        } finally {
            // The finally block deletes the temp files whether or not the setup succeeded.
            new File(ksFilePath).delete();
            new File(tsFilePath).delete();
        }
    }


    /**
     * Seta os dados relativos a certificados.
     *
     * @param keyStore - caminho do keyStore
     * @param keyStorePasswd - senha do keyStore
     * @param keyStoreType - tipo do KeyStore
     * @param trustStore - caminho do trustStore
     * @param trustStorePasswd - senha do truststore
     * @param trustStoreType - tipo do TrustStore
     * @param ctx - SSLContext
     */
    public static void setSSLParams(final String keyStore, final String keyStorePasswd, final String keyStoreType, final String trustStore, final String trustStorePasswd, final String trustStoreType, SSLContext ctx) throws ExcecaoComunicacao {
        // Same rules as the six-argument path overload, except that the context comes from the
        // caller when it is not null.
        TrustManagerFactory tmf = null;
        KeyManagerFactory kmf = null;

        String auxTipoKeyStore = TIPO_KEYSTORE_PADRAO;
        String auxTipoTrustStore = "JKS";
        if((keyStoreType != null) && !"".equals(keyStoreType)){
            auxTipoKeyStore = keyStoreType;
        }
        if((trustStoreType != null) && !"".equals(trustStoreType)){
            auxTipoTrustStore = trustStoreType;
        }

        try {
            if(keyStore != null && !"".equals(keyStore)){
                kmf = criarKeyManagerFactoryArquivo(keyStore, keyStorePasswd, auxTipoKeyStore);
            }
            if(trustStore != null && !"".equals(trustStore)){
                tmf = criarTrustManagerFactoryArquivo(trustStore, trustStorePasswd, auxTipoTrustStore);
            }

            // A context created here is not returned, only its socket factory is installed.
            if(ctx == null) {
                ctx = SSLContext.getInstance("TLS");
            }

            // The null third argument means SSLContext uses its default SecureRandom.
            ctx.init(kmf == null ? null : kmf.getKeyManagers(),
                    tmf == null ? null : tmf.getTrustManagers(), null);
            LOGGER.info("Setando nova SSLSocketFactory: cert[{}], trustStore[{}]", keyStore, trustStore);
            HttpsURLConnection.setDefaultSSLSocketFactory(ctx.getSocketFactory());
        } catch(final Exception erro) {
            tratarErro(erro);
        }
    }

    /**
     * Cria um objeto TrustManagerFactory.
     * @param in - InputStream TrustStore
     * @param senha - senha do truststore
     * @param tipo - tipo do truststore
     * @return tmf - Trust Manager Factory
     */
    private static TrustManagerFactory criarTrustManagerFactory(InputStream in, final String senha, final String tipo) throws KeyStoreException, IOException, NoSuchAlgorithmException, CertificateException{
        // ALGORITMO_KEYMANAGER (SunX509) is used for the trust manager factory as well.
        final KeyStore ts = KeyStore.getInstance(tipo);

        // A null password throws NullPointerException from toCharArray.
        ts.load(in, senha.toCharArray());

        final TrustManagerFactory tmf = TrustManagerFactory.getInstance(ALGORITMO_KEYMANAGER);
        tmf.init(ts);

        return tmf;
    }

    /**
     * Cria um objeto KeyManagerFactory.
     * @param in - InputStream KeyStore
     * @param senha - senha da KeyStore
     * @param tipo - tipo da KeyStore
     * @return kmf - KeyManagerFactory
     */
    private static KeyManagerFactory criarKeyManagerFactory(InputStream in, final String senha, final String tipo) throws KeyStoreException, IOException, NoSuchAlgorithmException, CertificateException, UnrecoverableKeyException{
        // The same password opens the store and recovers the keys, so every key entry must share
        // the store password.
        final KeyStore ks = KeyStore.getInstance(tipo);
        ks.load(in, senha.toCharArray());

        final KeyManagerFactory kmf = KeyManagerFactory.getInstance(ALGORITMO_KEYMANAGER);
        kmf.init(ks, senha.toCharArray());

        return kmf;
    }

    /**
     * Cria um objeto TrustManagerFactory.
     * @param caminho - caminho do truststore
     * @param senha - senha do truststore
     * @param tipo - tipo do truststore
     * @return tmf - Trust Manager Factory
     */
    private static TrustManagerFactory criarTrustManagerFactoryArquivo(final String caminho, final String senha, final String tipo) throws KeyStoreException, IOException, NoSuchAlgorithmException, CertificateException{
        final KeyStore ts = KeyStore.getInstance(tipo);

        // The try-with-resources closes the file even if loading fails. A missing path throws
        // FileNotFoundException, which tratarErro maps to ExcecaoLeituraArquivo.
        try (InputStream in = new FileInputStream(caminho)) {
            ts.load(in, senha.toCharArray());
        }

        final TrustManagerFactory tmf = TrustManagerFactory.getInstance(ALGORITMO_KEYMANAGER);
        tmf.init(ts);

        return tmf;
    }

    /**
     * Cria um objeto KeyManagerFactory.
     * @param caminho - caminho do keyStore
     * @param senha - senha do keyStore
     * @param tipo - tipo do keyStore
     * @return kmf - KeyManagerFactory
     */
    private static KeyManagerFactory criarKeyManagerFactoryArquivo(final String caminho, final String senha, final String tipo) throws KeyStoreException, IOException, NoSuchAlgorithmException, CertificateException, UnrecoverableKeyException{
        // The same password opens the store and recovers the keys, so every key entry must share
        // the store password.
        final KeyStore ks = KeyStore.getInstance(tipo);

        try (InputStream in = new FileInputStream(caminho)) {
            ks.load(in, senha.toCharArray());
        }

        final KeyManagerFactory kmf = KeyManagerFactory.getInstance(ALGORITMO_KEYMANAGER);
        kmf.init(ks, senha.toCharArray());

        return kmf;
    }

    /**
     * Cria um objeto SSLSocketFactory.
     *
     * @param km - gerenciadores de chaves
     * @param tm - gerenciadores de confiança
     * @return factory - SSLSocketFactory
     */
    private static SSLSocketFactory criarSocketFactory(final KeyManager[] km, final TrustManager[] tm) throws KeyManagementException, NoSuchAlgorithmException {
        // A new context is made on each call, so factories already handed out keep their old
        // managers.
        final SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(km, tm, null);
        return ctx.getSocketFactory();
    }

    /**
     * Encapsula tratamento de erro.
     *
     * @param erro
     * @throws ExcecaoAbrirKeystore
     * @throws ExcecaoLeituraArquivo
     * @throws ExcecaoInicializaoSSL
     */
    private static void tratarErro(final Exception erro) throws ExcecaoAbrirKeystore, ExcecaoLeituraArquivo, ExcecaoInicializaoSSL {
        // This method never returns normally. The store exceptions are tested first;
        // FileNotFoundException is an IOException, so the last branch covers both.
        if((erro instanceof KeyStoreException) || (erro instanceof CertificateException) || (erro instanceof UnrecoverableKeyException)) {
            throw new ExcecaoAbrirKeystore(erro);
        } else if((erro instanceof NoSuchAlgorithmException) || (erro instanceof KeyManagementException)) {
            throw new ExcecaoInicializaoSSL(erro);
        } else if((erro instanceof FileNotFoundException) || (erro instanceof IOException)) {
            throw new ExcecaoLeituraArquivo(erro);
        } else {
            throw new ExcecaoInicializaoSSL(erro);
        }
    }

    /**
     * Inicializa o conjunto de gerenciadores de chaves e informa o socket factory.
     *
     * @param contexto
     * @param tmf
     * @param kmf
     * @throws KeyManagementException
     */
    private static void inicializarContexto(final SSLContext contexto, final TrustManagerFactory tmf, final KeyManagerFactory kmf) throws KeyManagementException {
        // Initialising the context before reading getSocketFactory is required, because an
        // uninitialised SSLContext throws there.
        contexto.init(kmf == null ? null : kmf.getKeyManagers(),
                tmf == null ? null : tmf.getTrustManagers(), null);
        HttpsURLConnection.setDefaultSSLSocketFactory(contexto.getSocketFactory());
    }

    /**
     * Inicializa o contexto, registra os caminhos usados e informa o socket factory.
     *
     * @param keyStore
     * @param trustStore
     * @param contexto
     * @param tmf
     * @param kmf
     * @throws KeyManagementException
     */
    private static void inicializarContexto(final String keyStore, final String trustStore, final SSLContext contexto, final TrustManagerFactory tmf, final KeyManagerFactory kmf) throws KeyManagementException {
        // Same as the three-argument version, but it also logs the key store and trust store
        // paths.
        contexto.init(kmf == null ? null : kmf.getKeyManagers(),
                tmf == null ? null : tmf.getTrustManagers(), null);
        LOGGER.info("Setando nova SSLSocketFactory: cert[{}], trustStore[{}]", keyStore, trustStore);
        HttpsURLConnection.setDefaultSSLSocketFactory(contexto.getSocketFactory());
    }

    /**
     * Cria um novo socket factory, registra os caminhos usados e o define como padrão.
     *
     * @param keyStore
     * @param trustStore
     * @param tmf
     * @param kmf
     * @throws KeyManagementException
     * @throws NoSuchAlgorithmException
     */
    private static void definirSocketFactory(final String keyStore, final String trustStore, final TrustManagerFactory tmf, final KeyManagerFactory kmf) throws KeyManagementException, NoSuchAlgorithmException {
        // Builds a new context instead of reusing one, then installs its factory as the JVM-wide
        // default.
        final SSLSocketFactory factory = criarSocketFactory(kmf == null ? null : kmf.getKeyManagers(),
                tmf == null ? null : tmf.getTrustManagers());
        LOGGER.info("Setando nova SSLSocketFactory: cert[{}], trustStore[{}]", keyStore, trustStore);
        HttpsURLConnection.setDefaultSSLSocketFactory(factory);
    }

}
