/*
 * Sends and receives data over HTTP and HTTPS through HttpURLConnection. It downloads into byte
 * arrays or streams, uploads files as multipart form data, and posts raw bodies with a
 * caller-given content type, returning the server's reply. Every operation opens its connection
 * through abrirConexao, which applies the proxy, TLS setup, stored request properties and
 * timeouts; several operations then follow a single 301, 302 or 303 redirect by opening a second
 * connection to the Location header. The response code, message, type, encoding, headers and
 * length are written to instance fields that the getters read, so they describe only the latest
 * call on this shared instance. Constructors choose how TLS trust is built: default, a truststore,
 * a keystore plus truststore, or JVM-wide system properties.
 */
package br.com.seldetra.comuns.net;

import br.com.seldetra.comuns.BRyNET.CodificadorBase64;
import br.com.seldetra.comuns.BRyNET.CodificadorBase64Padrao;
import br.com.seldetra.comuns.BRyNET.ConfiancaSemValidacao;
import br.com.seldetra.comuns.BRyNET.RequisicaoMultipartFormData;
import br.com.seldetra.comuns.BRyNET.StreamArquivoTemporario;
import br.com.seldetra.comuns.BRyNET.UtilitariosIO;
import br.com.seldetra.comuns.net.excecoes.ExcecaoAbrirConexao;
import br.com.seldetra.comuns.net.excecoes.ExcecaoComunicacao;
import br.com.seldetra.comuns.net.excecoes.ExcecaoDownloadDeDados;
import br.com.seldetra.comuns.net.excecoes.ExcecaoEnvioDeDados;
import br.com.seldetra.comuns.net.excecoes.ExcecaoErroConexao;
import br.com.seldetra.comuns.net.excecoes.ExcecaoEstouroDeTempo;
import br.com.seldetra.comuns.net.excecoes.ExcecaoInicializaoSSL;
import br.com.seldetra.comuns.net.util.SSLUtils;
import br.com.seldetra.comuns.net.util.TransporteDeArquivo;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Classe para comunicacao HTTP/HTTPS
 * 
 */
public class ComunicacaoHTTP extends Comunicacao {

    /**
     * Wrapped into ExcecaoAbrirConexao whenever the host name cannot be resolved
     * (UnknownHostException) while connecting.
     */
    private static final String MENSAGEM_SERVIDOR_INEXISTENTE = "Servidor inexistente!";

    /**
     * Used only at debug level, to record the connect and read timeouts applied to each new
     * connection.
     */
    private static final Logger LOGGER = LoggerFactory.getLogger(ComunicacaoHTTP.class);

    // Separador de arquivos do sistema
    private static final String SEPARADOR_ARQUIVO = System.getProperty("file.separator");
    // Exceções
    private static final String MENSAGEM_URL_INVALIDA = "URL para download inválida!";
    // Codificador base 64
    private static final CodificadorBase64 CODIFICADOR_BASE64 = new CodificadorBase64Padrao();
    // Cookie a ser enviado
    private String nomeCookie;
    /**
     * The cookie pair is passed to definirCookie only by the multipart upload paths, and only when
     * nomeCookie is non-null; the raw-body POST and download paths never send it.
     */
    private String valorCookie;
    // Propriedades enviadas em todas as requisições
    private final Map<String, String> propriedades = new HashMap<String, String>();
    // Resposta do servidor
    private int codigoResposta = 0;
    /**
     * Stays null until some request has read a response message; like codigoResposta it is
     * overwritten by each later call.
     */
    private String mensagemResposta = null;
    // Indica se as validações de certificados SSL serão ignoradas ou não.
    private boolean ignorarValidacaoSSL = false;
    // HttpUrlConnection
    private HttpURLConnection conexao;
    // Autenticacao
    private boolean usarAutenticacao = false;
    /**
     * The user and password are sent as Basic credentials only from prepararEnvio, which means
     * only by the raw-body trocarArquivos overloads, never by the downloads or multipart uploads.
     */
    private String usuario;
    private String senha;

    // Parâmetros de resposta
    private String tipoConteudo;
    /**
     * The response fields below are filled only after a request gets far enough to read headers,
     * and they keep the values of the previous call until then.
     */
    private String codificacaoConteudo;
    private Map<String, List<String>> cabecalhos;
    /**
     * Holds the Content-Length of the latest reply, which is -1 when the server sends none;
     * lerBytes replaces a negative value with the number of bytes actually read.
     */
    private int tamanhoDadosASeremRecebidos;

    // Para não encher muito a memória...
    private final String diretorioTemporario = criarDiretorioTemporario();
    /**
     * Supplies the numeric part of temporary file names in salvarTemporario.
     */
    private final Random random = new Random();

    // SSL
    private SSLSocketFactory sslSocketFactory;

    /**
     * Construtor base da comunicação HTTP.
     */
    public ComunicacaoHTTP() {
        // With this constructor sslSocketFactory stays null, so HTTPS connections use the
        // connection's default factory unless ignorarValidacaoSSL is set.
        super();
    }

    /**
     * Cria o SSLSocketFactory com base na truststore informada, lida a partir de um arquivo.
     * 
     * @param caminhoTrustStore
     * @param senhaTrustStore
     * @param tipoKeyStore
     * @throws ExcecaoInicializaoSSL
     */
    public ComunicacaoHTTP(final String caminhoTrustStore, final String senhaTrustStore, final String tipoKeyStore) throws ExcecaoInicializaoSSL {

        // Builds a TLS context whose trust managers come from the store read from
        // caminhoTrustStore; no key managers are supplied, so no client certificate is offered.
        try {
            final SSLContext contexto = SSLContext.getInstance("TLS");

            final char[] senhaTruststoreConvertida = senhaTrustStore.toCharArray();

            final KeyStore trustStore = KeyStore.getInstance(tipoKeyStore);

            InputStream trustStream = new FileInputStream(caminhoTrustStore);
            // The password is checked against the store while loading; a wrong one makes load
            // throw, which the catch block below turns into a specific message.
            trustStore.load(trustStream, senhaTruststoreConvertida);

            TrustManagerFactory trustManagerFactory;
            trustManagerFactory = TrustManagerFactory.getInstance("SunX509");
            trustManagerFactory.init(trustStore);

            // A null key-manager array means no client authentication, and a null SecureRandom
            // lets the context pick its default source.
            contexto.init(null, trustManagerFactory.getTrustManagers(), null);
            this.sslSocketFactory = contexto.getSocketFactory();

            // Closing is done after the factory exists; the store is fully loaded by then, so the
            // factory does not depend on the open stream.
            trustStream.close();
        } catch (final Exception e) {
            // The catch matches substrings of the underlying exception text to pick a clearer
            // message; a message matching neither text falls to the generic branch, and the
            // original exception is always kept as the cause.
            if (e.getMessage().contains("Keystore was tampered with, or password was incorrect")) {
                throw new ExcecaoInicializaoSSL("Erro ao inicializar os parâmetros SSL, a senha da trustore parece estar incorreta", e);
            } else if (e.getMessage().contains("Invalid keystore format")) {
                throw new ExcecaoInicializaoSSL("Erro ao inicializar os parâmetros SSL, o arquivo fornecido não parece ser uma truststore", e);
            } else {
                throw new ExcecaoInicializaoSSL("Erro ao inicializar os parâmetros SSL", e);
            }

        }
    }

    /**
     * Cria o SSLSocketFactory com base na truststore informada, lida a partir de um stream.
     * 
     * @param trustStore
     * @param senhaTrustStore
     * @param tipoKeyStore
     * @throws ExcecaoInicializaoSSL
     */
    public ComunicacaoHTTP(final InputStream trustStore, final String senhaTrustStore, final String tipoKeyStore) throws ExcecaoInicializaoSSL {

        // Same trust-only setup as the file-path constructor, but the store is read from a
        // caller-supplied stream, which this constructor does not close.
        try {
            final SSLContext contexto = SSLContext.getInstance("TLS");

            final char[] senhaTruststoreConvertida = senhaTrustStore.toCharArray();

            final KeyStore trustStoreObj = KeyStore.getInstance(tipoKeyStore);

            trustStoreObj.load(trustStore, senhaTruststoreConvertida);

            TrustManagerFactory trustManagerFactory;
            trustManagerFactory = TrustManagerFactory.getInstance("SunX509");
            trustManagerFactory.init(trustStoreObj);

            contexto.init(null, trustManagerFactory.getTrustManagers(), null);
            this.sslSocketFactory = contexto.getSocketFactory();

        } catch (final Exception e) {
            if (e.getMessage().contains("Keystore was tampered with, or password was incorrect")) {
                throw new ExcecaoInicializaoSSL("Erro ao inicializar os parâmetros SSL, a senha da trustore parece estar incorreta", e);
            } else if (e.getMessage().contains("Invalid keystore format")) {
                throw new ExcecaoInicializaoSSL("Erro ao inicializar os parâmetros SSL, o arquivo fornecido não parece ser uma truststore", e);
            } else {
                throw new ExcecaoInicializaoSSL("Erro ao inicializar os parâmetros SSL", e);
            }
        }
    }

    /**
     * Cria o SSLSocketFactory com base na keystore e na truststore informadas, lidas a partir de arquivos.
     * 
     * @param caminhoKeyStore
     * @param senhaKeyStore
     * @param tipoKeyStore
     * @param caminhoTrustStore
     * @param senhaTrustStore
     * @param tipoTrustStore
     * @throws ExcecaoInicializaoSSL
     */
    public ComunicacaoHTTP(final String caminhoKeyStore, final String senhaKeyStore, final String tipoKeyStore, final String caminhoTrustStore, final String senhaTrustStore, final String tipoTrustStore)
            throws ExcecaoInicializaoSSL {

        // Builds a TLS context with both key managers, for a client certificate, and trust
        // managers, each store read from its own file path with its own type and password.
        try {
            final SSLContext contexto = SSLContext.getInstance("TLS");

            final char[] senhaKeystoreConvertida = senhaKeyStore.toCharArray();

            final KeyStore keyStore = KeyStore.getInstance(tipoKeyStore);

            InputStream keyStream = new FileInputStream(caminhoKeyStore);
            keyStore.load(keyStream, senhaKeystoreConvertida);

            KeyManagerFactory keyManagerFactory;
            keyManagerFactory = KeyManagerFactory.getInstance("SunX509");
            // The keystore password is also used as the password for the private keys inside it,
            // so keys protected by a different password cannot be used by this factory.
            keyManagerFactory.init(keyStore, senhaKeystoreConvertida);

            // The keystore stream is closed once the key managers are built, before the truststore
            // is opened.
            keyStream.close();

            final char[] senhaTruststoreConvertida = senhaTrustStore.toCharArray();

            final KeyStore trustStore = KeyStore.getInstance(tipoTrustStore);

            InputStream trustStream = new FileInputStream(caminhoTrustStore);
            trustStore.load(trustStream, senhaTruststoreConvertida);

            TrustManagerFactory trustManagerFactory;
            trustManagerFactory = TrustManagerFactory.getInstance("SunX509");
            trustManagerFactory.init(trustStore);

            contexto.init(keyManagerFactory.getKeyManagers(), trustManagerFactory.getTrustManagers(), null);
            this.sslSocketFactory = contexto.getSocketFactory();

            trustStream.close();
        } catch (final Exception e) {
            // The branches are tested in order and the first substring found decides the message;
            // the later checks tell a bad keystore password or format apart from a bad truststore
            // format.
            if (e.getMessage().contains("Keystore was tampered with, or password was incorrect")) {
                throw new ExcecaoInicializaoSSL("Erro ao inicializar os parâmetros SSL, a senha da trustore parece estar incorreta", e);
            } else if (e.getMessage().contains("failed to decrypt safe contents")) {
                throw new ExcecaoInicializaoSSL("Erro ao inicializar os parâmetros SSL, a senha da keystore parece estar incorreta", e);
            } else if (e.getMessage().contains("Detect premature EOF")) {
                throw new ExcecaoInicializaoSSL("Erro ao inicializar os parâmetros SSL, o arquivo fornecido não parece ser uma keystore", e);
            } else if (e.getMessage().contains("Invalid keystore format")) {
                throw new ExcecaoInicializaoSSL("Erro ao inicializar os parâmetros SSL, o arquivo fornecido não parece ser uma truststore", e);
            } else {
                throw new ExcecaoInicializaoSSL("Erro ao inicializar os parâmetros SSL", e);
            }

        }
    }

    /**
     * Cria o SSLSocketFactory com base na keystore e na truststore informadas, lidas a partir de streams.
     * 
     * @param keyStore
     * @param senhaKeyStore
     * @param tipoKeyStore
     * @param trustStore
     * @param senhaTrustStore
     * @param tipoTrustStore
     * @throws ExcecaoInicializaoSSL
     */
    public ComunicacaoHTTP(final InputStream keyStore, final String senhaKeyStore, final String tipoKeyStore, final InputStream trustStore, final String senhaTrustStore, final String tipoTrustStore)
            throws ExcecaoInicializaoSSL {

        // Stream-based counterpart of the previous constructor; both streams belong to the caller
        // and are read but not closed here.
        try {
            final SSLContext contexto = SSLContext.getInstance("TLS");

            final char[] senhaKeystoreConvertida = senhaKeyStore.toCharArray();

            final KeyStore keyStoreObj = KeyStore.getInstance(tipoKeyStore);

            keyStoreObj.load(keyStore, senhaKeystoreConvertida);

            KeyManagerFactory keyManagerFactory;
            keyManagerFactory = KeyManagerFactory.getInstance("SunX509");
            keyManagerFactory.init(keyStoreObj, senhaKeystoreConvertida);

            final char[] senhaTruststoreConvertida = senhaTrustStore.toCharArray();

            final KeyStore trustStoreObj = KeyStore.getInstance(tipoTrustStore);

            trustStoreObj.load(trustStore, senhaTruststoreConvertida);

            TrustManagerFactory trustManagerFactory;
            trustManagerFactory = TrustManagerFactory.getInstance("SunX509");
            trustManagerFactory.init(trustStoreObj);

            contexto.init(keyManagerFactory.getKeyManagers(), trustManagerFactory.getTrustManagers(), null);
            this.sslSocketFactory = contexto.getSocketFactory();

        } catch (final Exception e) {
            // Uses the same ordered substring matching as the file-based keystore constructor,
            // with the original exception attached as the cause.
            if (e.getMessage().contains("Keystore was tampered with, or password was incorrect")) {
                throw new ExcecaoInicializaoSSL("Erro ao inicializar os parâmetros SSL, a senha da trustore parece estar incorreta", e);
            } else if (e.getMessage().contains("failed to decrypt safe contents")) {
                throw new ExcecaoInicializaoSSL("Erro ao inicializar os parâmetros SSL, a senha da keystore parece estar incorreta", e);
            } else if (e.getMessage().contains("Detect premature EOF")) {
                throw new ExcecaoInicializaoSSL("Erro ao inicializar os parâmetros SSL, o arquivo fornecido não parece ser uma keystore", e);
            } else if (e.getMessage().contains("Invalid keystore format")) {
                throw new ExcecaoInicializaoSSL("Erro ao inicializar os parâmetros SSL, o arquivo fornecido não parece ser uma truststore", e);
            } else {
                throw new ExcecaoInicializaoSSL("Erro ao inicializar os parâmetros SSL", e);
            }
        }
    }

    /**
     * Define a truststore a ser usada através das propriedades de sistema javax.net.ssl.
     * 
     * @param caminhoTruststore
     * @param senhaTruststore
     */
    public ComunicacaoHTTP(final String caminhoTruststore, final String senhaTruststore) {
        // These are process-wide system properties, visible to every other piece of code in the
        // JVM; sslSocketFactory stays null, so abrirConexao installs no factory of its own.
        System.setProperty("javax.net.ssl.trustStore", caminhoTruststore);
        System.setProperty("javax.net.ssl.trustStorePassword", senhaTruststore);
    }

    /**
     * Codifica um array de bytes em base 64
     * 
     * @param bytes
     * @return
     * @throws IOException
     */
    public static byte[] encode(final byte[] bytes) throws IOException {

        // Base64 output length for input without line breaks is four characters per started group
        // of three bytes: (n + 2) / 3 rounds up, and shifting left by two multiplies by 4; for 5
        // bytes, (5 + 2) / 3 = 2 and 2 << 2 = 8. This sizes the buffer initially, and the stream
        // still grows if more is written.
        final int initialCapacity = (bytes.length + 2) / 3 << 2;
        final ByteArrayOutputStream baos = new ByteArrayOutputStream(initialCapacity);

        try {

            // All bytes.length bytes of the input are encoded and written into baos.
            CODIFICADOR_BASE64.codificar(bytes, bytes.length, baos);

        } catch (final IOException e) {
            // The new IOException carries the original only in its message text, not as a cause.
            throw new IOException("exception encoding base64 string: " + e);
        }

        return baos.toByteArray();
    }

    /**
     * Adiciona uma propriedade à conexão
     * 
     * @param chave
     * @param valor
     */
    public void addPropriedade(final String chave, final String valor) {
        // Entries are applied to every connection later opened by abrirConexao; putting the same
        // key again replaces the earlier value.
        this.propriedades.put(chave, valor);
    }

    /**
     * Define os parâmetros para autenticação (Servidor)
     * 
     * @param usuario
     * @param senha
     */
    public void setParametrosAutenticacao(final String usuario, final String senha) {
        // Once set, the flag stays true for the life of the instance, and every later raw-body
        // POST carries the Authorization header.
        this.usarAutenticacao = true;
        this.usuario = usuario;
        this.senha = senha;
    }

    /**
     * Retorna a propriedade tipo-conteudo
     * 
     * @return
     */
    public String getContentType() {
        return this.tipoConteudo;
    }

    /**
     * Define o cookie
     * 
     * @param nomeCookie
     * @param valorCookie
     */
    public void setCookie(final String nomeCookie, final String valorCookie) {
        this.nomeCookie = nomeCookie;
        this.valorCookie = valorCookie;
    }

    public String getNomeCookie() {
        return this.nomeCookie;
    }

    public String getValorCookie() {
        return this.valorCookie;
    }

    /**
     * Retorna a propriedade Content-Encoding
     * 
     * @return
     */
    public String getContentEncoding() {
        return this.codificacaoConteudo;
    }

    /**
     * Retorna todos os campos do cabeçalho da resposta
     * 
     * @return
     */
    public Map<String, List<String>> getHeaderFields() {
        // Returns null before any request has read headers; afterwards it is the header map of the
        // most recent connection that got that far.
        return this.cabecalhos;
    }

    /**
     * Retorna o tamanho do arquivo a ser baixado
     * 
     * @return
     */
    public int getTamanhoDadosASeremRecebidos() {
        // Returns -1 when the last reply had no Content-Length, unless a lerBytes call has
        // replaced it with the counted size.
        return this.tamanhoDadosASeremRecebidos;
    }

    /**
     * Retorna um inteiro com o código da resposta recebida
     * 
     * @return
     */
    public int getResponseCode() {
        // Starts at 0; a successful enviarStream returns its status code to the caller without
        // storing it here, so this can still hold an earlier call's value.
        return this.codigoResposta;
    }

    /**
     * Retorna a mensagem da resposta
     * 
     * @return
     */
    public String getResponseMessage() {
        return this.mensagemResposta;
    }

    /**
     * Opção para ignorar a validação de certificados SSL.
     * 
     * @param ignorar
     */
    public void setIgnorarValidacaoSSL(final boolean ignorar) {
        // When true, abrirConexao installs ConfiancaSemValidacao as host name verifier and the
        // factory from SSLUtils, and this takes precedence over any factory built by a
        // constructor.
        this.ignorarValidacaoSSL = ignorar;
    }

    /**
     * Indica se a validação do certificado SSL será ignorada
     * 
     * @return
     */
    public boolean isIgnorarValidacaoSSL() {
        return this.ignorarValidacaoSSL;
    }

    /**
     * The returned stream is detached from the network: lerResposta copies the whole reply into
     * memory or a temporary file and disconnects before returning.
     */
    @Override
    public InputStream baixarArquivoStream(final URL url) throws ExcecaoComunicacao {
        return lerResposta(url);
    }

    /**
     * Delegates to enviarStream, which uploads the stream as one multipart file part and returns
     * the final HTTP status.
     */
    @Override
    public int subirArquivo(final URL url, final String nomeArquivo, final InputStream input, final String nomeCampo) throws ExcecaoComunicacao {
        return enviarStream(url, nomeArquivo, input, nomeCampo);
    }

    /**
     * POSTs the input stream as the raw body with the boundary string as the whole Content-type
     * value, follows one redirect, and returns the reply either buffered in memory or spooled to a
     * temporary file depending on its declared length.
     */
    @Override
    public InputStream trocarArquivos(final URL url, final InputStream input, final String boundary) throws ExcecaoComunicacao {

        // abrirConexao already stores the connection in this.conexao; prepararEnvio below relies
        // on that field.
        this.conexao = abrirConexao(url);

        OutputStream outputStream = null;

        try {

            // The value placed in the CONTENT_LENGTH header is whatever input.available() reports
            // at this moment.
            outputStream = prepararEnvio(input.available(), boundary);

            // transferir closes the output stream, which completes the request body;
            // getResponseCode below then sends the request and reads the status.
            transferir(input, outputStream);

            this.codigoResposta = this.conexao.getResponseCode();

            // Only 301, 302 and 303 cause a retry; any other code, including errors, is kept as
            // is. Here the second connection gets the same setup, but no body is written to it
            // before its response code is read.
            if ((this.codigoResposta != HttpURLConnection.HTTP_OK) && ((this.codigoResposta == HttpURLConnection.HTTP_MOVED_PERM) || (this.codigoResposta == HttpURLConnection.HTTP_MOVED_TEMP) || (this.codigoResposta == HttpURLConnection.HTTP_SEE_OTHER))) {
                String novaUrl = this.conexao.getHeaderField("Location");

                if (!novaUrl.startsWith("http://") && !novaUrl.startsWith("https://")) {
                    novaUrl = "http://" + novaUrl;
                }

                // The first connection is released before this.conexao is replaced by the
                // connection to the new address.
                this.conexao.disconnect();
                this.conexao = abrirConexao(new URL(novaUrl));

                this.codigoResposta = this.conexao.getResponseCode();
            }

            this.mensagemResposta = this.conexao.getResponseMessage();
        } catch (final IOException e) {
            // MalformedURLException for a bad Location is an IOException, so it ends up here;
            // other failures, such as a null Location header, go to the generic branch below.
            throw new ExcecaoEnvioDeDados(e);
        } catch (final Exception e) {
            throw new ExcecaoAbrirConexao(e);
        }

        BufferedInputStream response;
        try {
            // Codificação de resposta em caso de erro...
            this.codificacaoConteudo = this.conexao.getContentEncoding();
            this.cabecalhos = this.conexao.getHeaderFields();
            response = new BufferedInputStream(this.conexao.getInputStream());
        } catch (final IOException ex) {
            // The status code and message read above travel with the exception so the caller can
            // see the server's answer.
            throw new ExcecaoAbrirConexao(ex, this.codigoResposta, this.mensagemResposta);
        }

        try {
            // Read again after a successful getInputStream, so the fields describe the reply being
            // returned.
            this.tipoConteudo = this.conexao.getContentType();
            this.codificacaoConteudo = this.conexao.getContentEncoding();
            this.cabecalhos = this.conexao.getHeaderFields();
            this.tamanhoDadosASeremRecebidos = this.conexao.getContentLength();

            // Chooses storage by the declared length against the inherited limite: with limite
            // 1000, a Content-Length of 5000 goes to a temporary file and 800 stays in memory; an
            // unknown length (-1) goes to memory whenever limite is -1 or more.
            if (this.tamanhoDadosASeremRecebidos > this.limite) {
                return salvarTemporario(response);
            } else {
                return lerParaMemoria(response);
            }

        } catch (final IOException e) {
            throw new ExcecaoEstouroDeTempo(e);
        } finally {
            // The connection is dropped only after the body has been fully copied, which is why
            // both branches read everything before returning.
            this.conexao.disconnect();
        }
    }

    @Override
    public InputStream trocarArquivosStream(final URL url, final List<TransporteDeArquivo> value) throws ExcecaoComunicacao {
        // The returned stream is the one produced by enviarLista for the multipart request
        // carrying every listed file.
        return enviarLista(url, value);
    }

    /**
     * Transfere o conteúdo do stream de origem para o stream de destino
     * 
     * @param source
     * @param dest
     * @throws IOException
     */
    private static void transferir(final InputStream source, final OutputStream dest) throws IOException {
        // Copies everything, flushes, then closes both ends; callers must not use either stream
        // afterwards, and for a connection's output stream the close completes the request body.
        UtilitariosIO.copiar(source, dest);
        dest.flush();
        UtilitariosIO.fechar(source);
        UtilitariosIO.fechar(dest);
    }

    /**
     * Prepara a conexão para envio de dados...
     * 
     * @param tamanhoEntradaBruta
     * @param mimeBoundary
     * @return
     */
    private OutputStream prepararEnvio(final int tamanhoEntradaBruta, final String mimeBoundary) throws ExcecaoAbrirConexao, ExcecaoEstouroDeTempo {

        try {

            // Automatic redirects are turned off so callers see 30x codes and can handle them
            // themselves.
            this.conexao.setInstanceFollowRedirects(false);
            this.conexao.setRequestMethod("POST");
            // The mimeBoundary argument becomes the entire Content-type header value, so callers
            // pass a full content type string, not just a boundary token.
            this.conexao.setRequestProperty("Content-type", mimeBoundary);
            // Sent as a header literally named CONTENT_LENGTH carrying the decimal size, alongside
            // whatever framing HttpURLConnection applies itself.
            this.conexao.setRequestProperty("CONTENT_LENGTH", Integer.toString(tamanhoEntradaBruta));

            if (this.usarAutenticacao) {

                String authStringEnc;
                // Basic credentials are user:password turned into bytes with the platform default
                // charset and then Base64-encoded; for example "a:b" is 3 bytes and becomes 4
                // Base64 characters.
                final String authString = this.usuario + ":" + this.senha;
                final byte[] authEncBytes = ComunicacaoHTTP.encode(authString.getBytes());
                authStringEnc = new String(authEncBytes);

                this.conexao.setRequestProperty("Authorization", "Basic " + authStringEnc);
            }

            // getOutputStream makes the connection, so resolution and connect failures surface
            // here and are mapped by the catch blocks below.
            return this.conexao.getOutputStream();

        } catch (final UnknownHostException u) {
            throw new ExcecaoAbrirConexao(MENSAGEM_SERVIDOR_INEXISTENTE, u);
        } catch (final ConnectException e) {
            // A refused connection is reported as the timeout exception type rather than as an
            // open failure.
            throw new ExcecaoEstouroDeTempo(e);
        } catch (final Exception e) {
            throw new ExcecaoAbrirConexao(e);
        }
    }

    /**
     * Lê a resposta do servidor HTTP de uma URL
     * 
     * @param url
     * @return
     */
    private InputStream lerResposta(final URL url) throws ExcecaoErroConexao, ExcecaoAbrirConexao, ExcecaoEstouroDeTempo {

        // Issues the request on a new connection, follows at most one 301, 302 or 303 redirect,
        // and returns the whole body copied into memory or a temporary file.
        HttpURLConnection connHttp = null;
        BufferedInputStream response = null;

        connHttp = abrirConexao(url);

        try {

            // getResponseCode sends the request and reads the status line.
            this.codigoResposta = connHttp.getResponseCode();

            if ((this.codigoResposta != HttpURLConnection.HTTP_OK) && ((this.codigoResposta == HttpURLConnection.HTTP_MOVED_PERM) || (this.codigoResposta == HttpURLConnection.HTTP_MOVED_TEMP) || (this.codigoResposta == HttpURLConnection.HTTP_SEE_OTHER))) {
                String novaUrl = connHttp.getHeaderField("Location");

                if (!novaUrl.startsWith("http://") && !novaUrl.startsWith("https://")) {
                    novaUrl = "http://" + novaUrl;
                }

                connHttp.disconnect();

                connHttp = abrirConexao(new URL(novaUrl));
                this.codigoResposta = connHttp.getResponseCode();
            }

            this.mensagemResposta = connHttp.getResponseMessage();

            // For error statuses getInputStream throws an IOException, which reaches the branch
            // carrying the code and message.
            response = new BufferedInputStream(connHttp.getInputStream());
        } catch (final UnknownHostException u) {
            throw new ExcecaoAbrirConexao(MENSAGEM_SERVIDOR_INEXISTENTE, u);
        } catch (final ConnectException e) {
            throw new ExcecaoEstouroDeTempo(e);
        } catch (final SocketTimeoutException e) {
            throw new ExcecaoEstouroDeTempo(e);
        } catch (final IOException ex) {
            throw new ExcecaoAbrirConexao(ex, this.codigoResposta, this.mensagemResposta);
        } catch (final Exception e) {
            throw new ExcecaoAbrirConexao(e);
        }

        try {
            this.tipoConteudo = connHttp.getContentType();
            this.codificacaoConteudo = connHttp.getContentEncoding();
            this.cabecalhos = connHttp.getHeaderFields();
            // getContentLength returns -1 when the header is missing, which sends the reply to
            // memory in the comparison below unless limite is below -1.
            this.tamanhoDadosASeremRecebidos = connHttp.getContentLength();

            if (this.tamanhoDadosASeremRecebidos > this.limite) {
                return salvarTemporario(response);
            } else {
                return lerParaMemoria(response);
            }
        } catch (final IOException e) {
            throw new ExcecaoEstouroDeTempo(e);
        } finally {
            // The connection is closed after the body has been copied, so the returned stream
            // never touches the network.
            connHttp.disconnect();
        }

    }

    /**
     * Salva o InputStream em um arquivo local, e retorna um stream para o arquivo
     * 
     * @param response
     * @return
     * @throws IOException
     */
    private InputStream salvarTemporario(final InputStream response) throws IOException {

        // Random names keep concurrent downloads in the shared directory from colliding.
        final long randomValue = this.random.nextLong();

        // Math.abs(Long.MIN_VALUE) is still negative, so that single value is mapped to 0; any
        // other value, such as -42, becomes 42, keeping the name free of a minus sign.
        final long uniqueValue = randomValue == Long.MIN_VALUE ? 0 : Math.abs(randomValue);
        // diretorioTemporario ends with a separator, so plain concatenation yields a valid path of
        // the form prefix-number.tmp inside that directory.
        final String tmpFilePath = this.diretorioTemporario + "acme-" + uniqueValue + ".tmp";

        // An existing file with the same name would be overwritten.
        final OutputStream out = new FileOutputStream(tmpFilePath);

        // Transfere os dados para o arquivo local...
        UtilitariosIO.copiar(response, out);
        // The output file is closed before the input so the data is fully written before a reader
        // opens it.
        UtilitariosIO.fechar(out);
        UtilitariosIO.fechar(response);

        // The caller receives a stream over the saved file instead of the network stream, which
        // has already been closed.
        return new StreamArquivoTemporario(new File(tmpFilePath));
    }

    /**
     * Lê o resultado do servidor
     * 
     * @param response
     * @return
     * @throws IOException
     */
    private static InputStream lerParaMemoria(final InputStream response) throws IOException {

        // Reads the whole reply into memory in chunks of the inherited tamanhoBuffer until end of
        // stream; an empty reply gives an empty stream.
        final ByteArrayOutputStream baos = new ByteArrayOutputStream();

        final byte[] buffer = new byte[tamanhoBuffer];
        int bytesRead;

        // Lê a resposta da conexão e joga no array...
        while (-1 != (bytesRead = response.read(buffer))) {
            baos.write(buffer, 0, bytesRead);
        }

        // The collected bytes are copied into a fresh array that backs the returned stream.
        return new ByteArrayInputStream(baos.toByteArray());
    }

    /**
     * Picks a base temporary directory from java.io.tmpdir, then the tmp and temp environment
     * variables, then the folder where a probe temporary file lands, and returns a subdirectory of
     * it.
     */
    private static String criarDiretorioTemporario() {
        String diretorio = System.getProperty("java.io.tmpdir");

        if (diretorio == null) {
            diretorio = System.getenv("tmp");
        }

        if (diretorio == null) {
            diretorio = System.getenv("temp");
        }

        if (diretorio == null) {
            try {
                // A real temporary file is created only to learn the default temp directory: its
                // path is cut at the last separator and the file is then deleted.
                final File tempFile = File.createTempFile("baseio", ".xyz");
                diretorio = tempFile.getPath().substring(0, tempFile.getPath().lastIndexOf(SEPARADOR_ARQUIVO));
                tempFile.delete();
            } catch (final IOException e) {}
        }

        // The returned path always ends with the separator, which salvarTemporario relies on when
        // appending a file name.
        diretorio = diretorio + SEPARADOR_ARQUIVO + "acme_temp" + SEPARADOR_ARQUIVO;

        final File tmpDir = new File(diretorio);

        if (!tmpDir.exists()) {
            // mkdirs also creates any missing parent directories.
            tmpDir.mkdirs();
        }

        return diretorio;
    }

    /**
     * Envia o conteúdo do stream como requisição multipart
     * 
     * @param url
     * @param nomeArquivo
     * @param input
     * @param nomeCampo
     * @return
     */
    private int enviarStream(final URL url, final String nomeArquivo, final InputStream input, final String nomeCampo) throws ExcecaoErroConexao, ExcecaoAbrirConexao, ExcecaoEstouroDeTempo, ExcecaoEnvioDeDados {

        // Uploads one stream as a multipart file part, optionally with the cookie, and returns the
        // final HTTP status code; the reply body is discarded.
        HttpURLConnection connHttp = null;

        connHttp = abrirConexao(url);

        RequisicaoMultipartFormData requisicaoMultipartFormData;
        try {
            // Building the request writer can fail with an IOException; the catch block then reads
            // the status, following one redirect, only to report it in the exception.
            requisicaoMultipartFormData = new RequisicaoMultipartFormData(connHttp);

        } catch (final IOException ex0) {
            try {
                this.codigoResposta = connHttp.getResponseCode();

                // In this error path the redirect is followed only to read a code and message;
                // nothing is uploaded to the new address.
                if ((this.codigoResposta != HttpURLConnection.HTTP_OK) && ((this.codigoResposta == HttpURLConnection.HTTP_MOVED_PERM) || (this.codigoResposta == HttpURLConnection.HTTP_MOVED_TEMP) || (this.codigoResposta == HttpURLConnection.HTTP_SEE_OTHER))) {
                    String novaUrl = connHttp.getHeaderField("Location");

                    if (!novaUrl.startsWith("http://") && !novaUrl.startsWith("https://")) {
                        novaUrl = "http://" + novaUrl;
                    }

                    connHttp.disconnect();
                    connHttp = abrirConexao(new URL(novaUrl));
                    this.codigoResposta = connHttp.getResponseCode();
                }

                this.mensagemResposta = connHttp.getResponseMessage();

            } catch (final IOException ex1) {
                throw new ExcecaoAbrirConexao(ex0, this.codigoResposta, this.mensagemResposta);
            } catch (final Exception e1) {
                throw new ExcecaoAbrirConexao(ex0);
            }
            // Every path through this catch block throws, always with the original ex0 as the
            // cause, so execution continues only when the writer was built.
            throw new ExcecaoAbrirConexao(ex0);
        }
        try {
            // The part is added before the cookie; both writes go through the writer wrapped
            // around connHttp.
            requisicaoMultipartFormData.adicionarArquivo(nomeArquivo, nomeCampo, input);
            if (this.nomeCookie != null) {
                requisicaoMultipartFormData.definirCookie(this.nomeCookie, this.valorCookie);
            }
        } catch (final IOException e) {
            throw new ExcecaoEnvioDeDados(e);
        }

        BufferedInputStream response = null;

        try {
            // enviar finishes the request and hands back the reply stream; a failure here is
            // reported as an open failure without a status.
            response = new BufferedInputStream(requisicaoMultipartFormData.enviar());
        } catch (final IOException ex) {
            throw new ExcecaoAbrirConexao(ex);
        }

        // Lê a resposta da conexão...
        try {
            // Headers are read once enviar has already obtained the reply.
            final int tamanhoConteudo = connHttp.getContentLength();
            this.tipoConteudo = connHttp.getContentType();
            this.codificacaoConteudo = connHttp.getContentEncoding();
            this.cabecalhos = connHttp.getHeaderFields();
            this.tamanhoDadosASeremRecebidos = tamanhoConteudo;

            // The body is closed unread, because this method reports only the status.
            response.close();

            // The connection keeps the status it already received, so this returns it without
            // sending another request; it is not stored in codigoResposta.
            return connHttp.getResponseCode();
        } catch (final InterruptedIOException e) {
            throw new ExcecaoEstouroDeTempo(e);
        } catch (final IOException e) {
            throw new ExcecaoEstouroDeTempo(e);
        } finally {
            connHttp.disconnect();
        }
    }

    /**
     * Envia uma lista de arquivos através de uma mesma conexão
     * <p>
     * Retorna o conteúdo da resposta como stream
     * </p>
     * 
     * @param url
     * @param lista
     * @return
     */
    private InputStream enviarLista(final URL url, final List<TransporteDeArquivo> lista) throws ExcecaoErroConexao, ExcecaoAbrirConexao, ExcecaoEstouroDeTempo, ExcecaoEnvioDeDados {

        // An empty list is rejected before any connection is opened.
        if (lista.isEmpty()) {
            throw new ExcecaoEnvioDeDados("Sem dados para enviar!");
        }

        RequisicaoMultipartFormData requisicaoMultipartFormData;
        HttpURLConnection connHttp = null;

        connHttp = abrirConexao(url);

        try {
            requisicaoMultipartFormData = new RequisicaoMultipartFormData(connHttp);
        } catch (final IOException ex0) {
            // Every path in this catch block throws, carrying the status and message when they
            // could be read after following at most one redirect.
            try {
                this.codigoResposta = connHttp.getResponseCode();

                if ((this.codigoResposta != HttpURLConnection.HTTP_OK) && ((this.codigoResposta == HttpURLConnection.HTTP_MOVED_PERM) || (this.codigoResposta == HttpURLConnection.HTTP_MOVED_TEMP) || (this.codigoResposta == HttpURLConnection.HTTP_SEE_OTHER))) {
                    String novaUrl = connHttp.getHeaderField("Location");

                    if (!novaUrl.startsWith("http://") && !novaUrl.startsWith("https://")) {
                        novaUrl = "http://" + novaUrl;
                    }

                    connHttp.disconnect();
                    connHttp = abrirConexao(new URL(novaUrl));
                    this.codigoResposta = connHttp.getResponseCode();
                }

                this.mensagemResposta = connHttp.getResponseMessage();

                throw new ExcecaoAbrirConexao(ex0, this.codigoResposta, this.mensagemResposta);
            } catch (final IOException ex1) {
                throw new ExcecaoAbrirConexao(ex0);
            }
        }

        try {
            for (final TransporteDeArquivo t : lista) {
                // Each entry becomes one part, in list order, on the same request.
                requisicaoMultipartFormData.adicionarArquivo(t);
            }
            if (this.nomeCookie != null) {
                requisicaoMultipartFormData.definirCookie(this.nomeCookie, this.valorCookie);
            }
        } catch (final IOException e) {
            throw new ExcecaoEnvioDeDados(e);
        }

        BufferedInputStream response = null;

        try {
            response = new BufferedInputStream(requisicaoMultipartFormData.enviar());

        } catch (final IOException ex1) {
            // On failure the reply metadata is captured into the fields before throwing, so
            // getters describe the error reply.
            try {
                this.codigoResposta = connHttp.getResponseCode();
                this.mensagemResposta = connHttp.getResponseMessage();
                this.tipoConteudo = connHttp.getContentType();
                this.codificacaoConteudo = connHttp.getContentEncoding();
                this.cabecalhos = connHttp.getHeaderFields();
                throw new ExcecaoAbrirConexao(ex1, this.codigoResposta, this.mensagemResposta);
            } catch (final IOException ex2) {
                throw new ExcecaoAbrirConexao(ex1);
            }
        }
        try {
            // The declared length is stored so trocarArquivos(URL, List) can pass it to lerBytes,
            // which replaces it when it is negative.
            this.tamanhoDadosASeremRecebidos = connHttp.getContentLength();
            return response;
        } catch (final Exception e) {
            throw new ExcecaoAbrirConexao(e);
        } finally {
            // Runs before the caller gets the returned stream.
            connHttp.disconnect();
        }
    }

    /**
     * Abre uma nova conexão e configura ela para trabalhar com troca de arquivos.
     * 
     * @param url
     * @return
     * @throws br.com.seldetra.comuns.net.excecoes.ExcecaoErroConexao
     */
    private HttpURLConnection abrirConexao(final URL url) throws ExcecaoErroConexao {
        // Creates the connection, configures TLS for https URLs, sets the stored request
        // properties and timeouts, stores it in this.conexao and returns it; nothing is sent yet.
        try {
            // The scheme test ignores case, so HTTPS and https are treated alike.
            final boolean conexaoHttps = "https".equalsIgnoreCase(url.getProtocol());

            // The proxy comes from the superclass; when it is null the default connection route is
            // used.
            if (this.proxy != null) {
                this.conexao = (HttpURLConnection) url.openConnection(this.proxy);
            } else {
                this.conexao = (HttpURLConnection) url.openConnection();
            }

            if (conexaoHttps) {
                final HttpsURLConnection connHttps = (HttpsURLConnection) this.conexao;
                // The ignore flag wins over a constructor-built factory; with neither set, the
                // connection keeps its default factory and host name verifier.
                if (this.ignorarValidacaoSSL) {
                    connHttps.setHostnameVerifier(new ConfiancaSemValidacao());
                    ComunicacaoHTTP.configurarSslSemValidacao(connHttps);
                } else if (this.sslSocketFactory != null) {
                    connHttps.setSSLSocketFactory(this.sslSocketFactory);
                }
                // On a Java 1.6 runtime the process-wide https.protocols property is set to TLSv1,
                // which affects every HTTPS connection in the JVM.
                String versaoJava = System.getProperty("java.version");
                if (versaoJava.startsWith("1.6")) {
                    System.setProperty("https.protocols", "TLSv1");
                }
            }
            // Input and output are enabled on every connection, including those used only for
            // downloads.
            this.conexao.setDoInput(true);
            this.conexao.setDoOutput(true);
            this.conexao.setUseCaches(false);
            // Stored properties are applied to every connection before it connects; prepararEnvio
            // sets its own headers afterwards, so its Content-type, CONTENT_LENGTH and
            // Authorization values replace any stored entries with the same names.
            for (final Map.Entry<String, String> propriedade : this.propriedades.entrySet()) {
                this.conexao.setRequestProperty(propriedade.getKey(), propriedade.getValue());
            }

            // The inherited timeOut, in milliseconds, is used for both connecting and reading.
            this.conexao.setConnectTimeout(timeOut);
            this.conexao.setReadTimeout(timeOut);

            LOGGER.debug("Timeout setado connect: {}", this.conexao.getConnectTimeout());
            LOGGER.debug("Timeout setado read: {}", this.conexao.getReadTimeout());

        } catch (final IOException e) {
            throw new ExcecaoErroConexao(e);
        }

        // The returned connection is also left in this.conexao, so callers keeping their own local
        // reference still overwrite this field.
        return this.conexao;
    }

    /**
     * Configura uma conexão SSL sem validação de certificado
     * 
     * @param conexao
     * @throws br.com.seldetra.comuns.net.excecoes.ExcecaoErroConexao
     */
    private static void configurarSslSemValidacao(final HttpsURLConnection conexao) throws ExcecaoErroConexao {
        try {
            // A failure building the factory is rewrapped as a connection error so abrirConexao
            // callers handle a single type.
            conexao.setSSLSocketFactory(SSLUtils.getSSLSocketFactorySemValidacao());
        } catch (final ExcecaoInicializaoSSL e) {
            throw new ExcecaoErroConexao(e);
        }
    }

    /**
     * Baixa os dados de uma URL, salva em arquivo local e os retorna como array de bytes
     * 
     * @param url0
     * @param filepath
     * @param filename
     * @throws ExcecaoErroConexao
     * @throws ExcecaoAbrirConexao
     * @throws ExcecaoEstouroDeTempo
     */
    @Override
    public byte[] baixarArquivo(final String url0, final String filepath, final String filename) throws ExcecaoErroConexao, ExcecaoAbrirConexao, ExcecaoEstouroDeTempo {

        // filepath and filename are joined with the platform separator character.
        final String fullFilepath = filepath + File.separatorChar + filename;

        try {
            // Cria diretório de download caso não exista
            File dir = new File(filepath);
            // mkdirs leaves an existing directory as it is and creates missing parents.
            dir.mkdirs();

            // Baixa os dados da URL
            final URL url = criarUrl(url0);
            // The whole download is held in memory first, so the local file is created only after
            // the download succeeds.
            final byte[] dados = baixarBytes(url);

            // Cria arquivo local com as informações baixadas da URL
            final FileOutputStream out = new FileOutputStream(fullFilepath);

            // Transfere os dados da conexão para o arquivo local...
            transferir(new ByteArrayInputStream(dados), out);

            // The same bytes written to disk are returned to the caller.
            return dados;
        } catch (final InterruptedIOException e) {
            // InterruptedIOException is an IOException subclass, so both branches map every I/O
            // failure, including file write errors, to the timeout exception.
            throw new ExcecaoEstouroDeTempo(e);
        } catch (final IOException e) {
            throw new ExcecaoEstouroDeTempo(e);
        }
    }

    /**
     * Faz POST dos dados para uma URL
     * <p>
     * Lê o arquivo local e o envia para a URL
     * </p>
     * 
     * @param url0
     * @param nomeArquivo
     * @param diretorio
     * @param nomeCampo
     * @throws ExcecaoEnvioDeDados
     */
    @Override
    public void subirArquivo(final String url0, final String nomeArquivo, final String diretorio, final String nomeCampo) throws ExcecaoErroConexao, ExcecaoAbrirConexao, ExcecaoEstouroDeTempo, ExcecaoEnvioDeDados {

        // A malformed string becomes ExcecaoAbrirConexao with the invalid URL message before any
        // connection is attempted.
        final URL url = criarUrl(url0);

        // The status code returned by the URL overload is discarded here.
        subirArquivo(url, nomeArquivo, diretorio, nomeCampo);
    }

    /**
     * Faz POST dos dados para uma URL
     * <p>
     * Lê o arquivo local e o envia para a URL
     * </p>
     * 
     * @param url
     * @param nomeArquivo
     * @param diretorio
     * @param nomeCampo
     * @return
     * @throws ExcecaoEnvioDeDados
     */
    @Override
    public int subirArquivo(final URL url, final String nomeArquivo, final String diretorio, final String nomeCampo) throws ExcecaoErroConexao, ExcecaoAbrirConexao, ExcecaoEstouroDeTempo, ExcecaoEnvioDeDados {

        // Faz upload do arquivo
        final ByteArrayOutputStream baos = new ByteArrayOutputStream();
        byte[] arquivo;
        try {
            // The path is diretorio and nomeArquivo concatenated directly, so diretorio must end
            // with a separator: "/tmp/" plus "a.txt" gives "/tmp/a.txt", while "/tmp" gives
            // "/tmpa.txt".
            final InputStream fileInputStream = new FileInputStream(diretorio + nomeArquivo);

            final BufferedInputStream bis = new BufferedInputStream(fileInputStream);

            final byte[] buffer = new byte[tamanhoBuffer];
            int bytesRead;

            // Lê do stream do arquivo e faz upload para este objeto...
            while (-1 != (bytesRead = bis.read(buffer))) {
                baos.write(buffer, 0, bytesRead);
            }

            bis.close();
            fileInputStream.close();

            // The entire file is held in memory before uploading; nomeArquivo is reused as the
            // part's file name.
            arquivo = baos.toByteArray();

            baos.flush();
            baos.close();

        } catch (final FileNotFoundException e) {
            throw new ExcecaoEnvioDeDados("Arquivo de origem não encontrado!", e);
        } catch (final IOException e) {
            throw new ExcecaoEnvioDeDados("Erro ao ler arquivo de origem!", e);
        }

        // Continues through the byte array overload, which wraps the array and calls enviarStream.
        return subirArquivo(url, nomeArquivo, arquivo, nomeCampo);
    }

    /**
     * Faz POST dos dados para uma URL
     * <p>
     * Envia o conteúdo informado para a URL
     * </p>
     * 
     * @param url0
     * @param nomeArquivo
     * @param arquivo
     * @param nomeCampo
     * @throws ExcecaoEnvioDeDados
     */
    @Override
    public int subirArquivo(final String url0, final String nomeArquivo, final byte[] arquivo, final String nomeCampo) throws ExcecaoErroConexao, ExcecaoAbrirConexao, ExcecaoEstouroDeTempo, ExcecaoEnvioDeDados {

        // Converts the string first, so a malformed URL fails before any upload work is done.
        final URL url = criarUrl(url0);

        return subirArquivo(url, nomeArquivo, arquivo, nomeCampo);

    }

    @Override
    public byte[] baixarArquivo(final String url0) throws ExcecaoErroConexao, ExcecaoAbrirConexao, ExcecaoEstouroDeTempo {

        // Baixa os dados da URL
        final URL url = criarUrl(url0);
        // The whole reply is returned in memory regardless of its size.
        return baixarBytes(url);
    }

    @Override
    public byte[] baixarArquivo(final URL url) throws ExcecaoErroConexao, ExcecaoAbrirConexao, ExcecaoEstouroDeTempo {

        // Baixa os dados da URL
        return baixarBytes(url);
    }

    @Override
    public int subirArquivo(final URL url, final String nomeArquivo, final byte[] arquivo, final String nomeCampo) throws ExcecaoErroConexao, ExcecaoAbrirConexao, ExcecaoEstouroDeTempo, ExcecaoEnvioDeDados {
        // The array is wrapped without copying it into a new array and sent as one multipart part.
        return enviarStream(url, nomeArquivo, new ByteArrayInputStream(arquivo), nomeCampo);
    }

    /**
     * Envia uma lista de arquivos através da url passada, e retorna o resultado em um array de bytes
     * 
     * @param url
     * @param lista
     * @return
     * @throws ExcecaoErroConexao
     * @throws ExcecaoAbrirConexao
     * @throws ExcecaoEstouroDeTempo
     * @throws ExcecaoEnvioDeDados
     * @throws ExcecaoDownloadDeDados
     */
    @Override
    public byte[] trocarArquivos(final URL url, final List<TransporteDeArquivo> lista) throws ExcecaoErroConexao, ExcecaoAbrirConexao, ExcecaoEstouroDeTempo, ExcecaoEnvioDeDados, ExcecaoDownloadDeDados {
        // Obtém o stream de entrada e lê todo o conteúdo criando um array de bytes
        final InputStream in = enviarLista(url, lista);
        byte[] saida;
        try {
            saida = lerBytes(in, this.tamanhoDadosASeremRecebidos);
        } catch (final IOException e) {
            throw new ExcecaoEnvioDeDados(e);
        }
        return saida;
    }

    /**
     * Envia {@code array de bytes} para uma {@code URL} e retorna o resultado em outro {@code array de bytes}
     * 
     * @param url
     * @param contents
     * @param boundary
     * @return byte[]
     * @throws br.com.seldetra.comuns.net.excecoes.ExcecaoErroConexao
     * @throws br.com.seldetra.comuns.net.excecoes.ExcecaoAbrirConexao
     * @throws br.com.seldetra.comuns.net.excecoes.ExcecaoEstouroDeTempo
     * @throws br.com.seldetra.comuns.net.excecoes.ExcecaoEnvioDeDados
     * @throws br.com.seldetra.comuns.net.excecoes.ExcecaoDownloadDeDados
     */
    @Override
    public byte[] trocarArquivos(final URL url, final byte[] contents, final String boundary) throws ExcecaoErroConexao, ExcecaoAbrirConexao, ExcecaoEstouroDeTempo, ExcecaoEnvioDeDados, ExcecaoDownloadDeDados {

        // POSTs the byte array as the raw body, follows one redirect by sending the same body
        // again, and returns the reply fully read into memory.
        this.conexao = abrirConexao(url);

        BufferedInputStream response;
        InputStream inputStream;
        OutputStream outputStream;

        ByteArrayOutputStream baos;
        BufferedInputStream bis;

        // Upload dos dados
        inputStream = new ByteArrayInputStream(contents);
        // prepararEnvio runs outside the try below, so its own exceptions propagate unchanged.
        outputStream = prepararEnvio(contents.length, boundary);

        try {

            transferir(inputStream, outputStream);

            this.codigoResposta = this.conexao.getResponseCode();

            if ((this.codigoResposta != HttpURLConnection.HTTP_OK) && ((this.codigoResposta == HttpURLConnection.HTTP_MOVED_PERM) || (this.codigoResposta == HttpURLConnection.HTTP_MOVED_TEMP) || (this.codigoResposta == HttpURLConnection.HTTP_SEE_OTHER))) {
                String novaUrl = this.conexao.getHeaderField("Location");

                if (!novaUrl.startsWith("http://") && !novaUrl.startsWith("https://")) {
                    novaUrl = "http://" + novaUrl;
                }

                this.conexao.disconnect();
                this.conexao = abrirConexao(new URL(novaUrl));
                // ByteArrayInputStream ignores close and reset returns to position 0 when no mark
                // was set, so the same bytes can be sent again after transferir closed the stream.
                inputStream.reset();

                // Unlike the stream overload, the redirect here repeats the full upload to the new
                // address.
                transferir(inputStream, prepararEnvio(contents.length, boundary));

                this.codigoResposta = this.conexao.getResponseCode();
            }

            this.mensagemResposta = this.conexao.getResponseMessage();
        } catch (final IOException e) {
            throw new ExcecaoEnvioDeDados(e);
        } catch (final Exception e) {
            throw new ExcecaoAbrirConexao(e);
        }

        try {
            // Tenta pegar caso de erro...
            this.codificacaoConteudo = this.conexao.getContentEncoding();
            this.cabecalhos = this.conexao.getHeaderFields();
            // As in the other exchange path, encoding and headers are stored before getInputStream
            // can throw for an error status.
            response = new BufferedInputStream(this.conexao.getInputStream());
        } catch (final IOException ex) {
            throw new ExcecaoAbrirConexao(ex, this.codigoResposta, this.mensagemResposta);
        }

        // Lê a resposta da conexão...
        try {

            // Kept in a local so lerBytes can tell whether the server declared a length.
            final int tamanhoConteudo = this.conexao.getContentLength();

            this.tipoConteudo = this.conexao.getContentType();
            this.codificacaoConteudo = this.conexao.getContentEncoding();
            this.cabecalhos = this.conexao.getHeaderFields();
            this.tamanhoDadosASeremRecebidos = tamanhoConteudo;

            baos = new ByteArrayOutputStream();
            // This extra buffered wrapper is the one lerBytes reads from; closing response there
            // also releases the underlying stream.
            bis = new BufferedInputStream(response);

            // Reads in 1024-byte chunks here, unlike the inherited tamanhoBuffer used by the
            // download paths.
            final byte[] buffer = new byte[1024];

            return lerBytes(response, tamanhoConteudo, baos, bis, buffer);
        } catch (final InterruptedIOException e) {
            throw new ExcecaoEstouroDeTempo(e);
        } catch (final IOException e) {
            throw new ExcecaoEstouroDeTempo(e);
        } finally {
            this.conexao.disconnect();
        }
    }

    /**
     * Retorna array de bytes lido do stream
     * 
     * @param in
     * @param tamanhoConteudo
     * @return
     * @throws IOException
     */
    private byte[] lerBytes(final InputStream in, final int tamanhoConteudo) throws IOException {
        // Streams para leitura da resposta
        final ByteArrayOutputStream baos;
        // Creates the collector, wrapper and buffer for the five-argument overload, which does the
        // actual reading and closing.
        baos = new ByteArrayOutputStream();

        final BufferedInputStream bis;
        bis = new BufferedInputStream(in);

        final byte[] buffer = new byte[1024];

        return lerBytes(in, tamanhoConteudo, baos, bis, buffer);
    }

    /**
     * Lê os bytes do stream de acordo com os objetos passados por parâmetro
     * 
     * @param in
     * @param tamanhoConteudo
     * @param baos
     * @param bis
     * @param buffer
     * @return
     * @throws IOException
     */
    private byte[] lerBytes(final InputStream in, final int tamanhoConteudo, final ByteArrayOutputStream baos, final BufferedInputStream bis, final byte[] buffer) throws IOException {
        int bytesRead;
        // Reads through bis until end of stream; an empty stream gives an empty array.
        while (-1 != (bytesRead = bis.read(buffer))) {
            baos.write(buffer, 0, bytesRead);
        }
        final byte[] conteudo = baos.toByteArray();

        // Tamanho do conteúdo baixado
        if (tamanhoConteudo < 0) {
            this.tamanhoDadosASeremRecebidos = conteudo.length;
        }

        // Closing in, which bis wraps, releases the source stream once the bytes are collected.
        in.close();
        baos.flush();
        baos.close();
        return conteudo;
    }

    /**
     * Cria a URL a partir da String passada por parâmetro
     * 
     * @param url
     * @return
     * @throws ExcecaoAbrirConexao
     */
    private static URL criarUrl(String url) throws ExcecaoAbrirConexao {
        // Only the syntax is checked here; nothing is connected.
        try {
            return new URL(url);
        } catch (final MalformedURLException e) {
            throw new ExcecaoAbrirConexao(MENSAGEM_URL_INVALIDA, e);
        }
    }

    /**
     * Baixa os bytes de uma URL
     * 
     * @param url
     * @return
     * @throws ExcecaoErroConexao
     * @throws ExcecaoAbrirConexao
     * @throws ExcecaoEstouroDeTempo
     */
    private byte[] baixarBytes(final URL url) throws ExcecaoErroConexao, ExcecaoAbrirConexao, ExcecaoEstouroDeTempo {
        // Same request, redirect and error mapping as lerResposta, but the reply is always read
        // into memory whatever its size.
        HttpURLConnection connHttp = null;
        BufferedInputStream response = null;

        connHttp = abrirConexao(url);

        try {

            this.codigoResposta = connHttp.getResponseCode();

            if ((this.codigoResposta != HttpURLConnection.HTTP_OK) && ((this.codigoResposta == HttpURLConnection.HTTP_MOVED_PERM) || (this.codigoResposta == HttpURLConnection.HTTP_MOVED_TEMP) || (this.codigoResposta == HttpURLConnection.HTTP_SEE_OTHER))) {
                String novaUrl = connHttp.getHeaderField("Location");

                if (!novaUrl.startsWith("http://") && !novaUrl.startsWith("https://")) {
                    novaUrl = "http://" + novaUrl;
                }

                connHttp.disconnect();

                connHttp = abrirConexao(new URL(novaUrl));
                this.codigoResposta = connHttp.getResponseCode();
            }

            this.mensagemResposta = connHttp.getResponseMessage();

            response = new BufferedInputStream(connHttp.getInputStream());
        } catch (final UnknownHostException u) {
            throw new ExcecaoAbrirConexao(MENSAGEM_SERVIDOR_INEXISTENTE, u);
        } catch (final ConnectException e) {
            throw new ExcecaoEstouroDeTempo(e);
        } catch (final SocketTimeoutException e) {
            throw new ExcecaoEstouroDeTempo(e);
        } catch (final IOException ex) {
            throw new ExcecaoAbrirConexao(ex, this.codigoResposta, this.mensagemResposta);
        } catch (final Exception e) {
            throw new ExcecaoAbrirConexao(e);
        }

        // Lê a resposta da conexão...
        try {

            this.tipoConteudo = connHttp.getContentType();
            this.codificacaoConteudo = connHttp.getContentEncoding();
            this.cabecalhos = connHttp.getHeaderFields();
            // The declared length is passed to lerBytes, which replaces the stored value only when
            // it is negative.
            this.tamanhoDadosASeremRecebidos = connHttp.getContentLength();

            final ByteArrayOutputStream baos = new ByteArrayOutputStream();
            final BufferedInputStream bis = new BufferedInputStream(response);

            final byte[] buffer = new byte[tamanhoBuffer];

            // The connection is disconnected in the finally block only after lerBytes has consumed
            // and closed the reply.
            return lerBytes(response, this.tamanhoDadosASeremRecebidos, baos, bis, buffer);
        } catch (final IOException e) {
            throw new ExcecaoEstouroDeTempo(e);
        } finally {
            connHttp.disconnect();
        }
    }

}
