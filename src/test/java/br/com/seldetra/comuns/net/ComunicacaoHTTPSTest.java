package br.com.seldetra.comuns.net;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import br.com.seldetra.comuns.net.excecoes.ExcecaoAbrirConexao;
import br.com.seldetra.comuns.net.excecoes.ExcecaoAbrirKeystore;
import br.com.seldetra.comuns.net.excecoes.ExcecaoInicializaoSSL;
import br.com.seldetra.comuns.net.excecoes.ExcecaoLeituraArquivo;
import br.com.seldetra.comuns.net.util.SSLUtils;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsParameters;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FilenameFilter;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.Arrays;
import java.util.HashSet;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Testa os trabalhos HTTPS de ComunicacaoHTTP e SSLUtils contra servidores HTTPS locais, com keystores
 * geradas pelo keytool: a do servidor, a do cliente e uma truststore com os dois certificados.
 */
class ComunicacaoHTTPSTest {

    /**
     * keytool receives this only as -storepass, and the key manager setup reuses it as the key
     * password.
     */
    private static final String SENHA = "segredo";

    private static final String TIPO = "PKCS12";

    private static final byte[] DADOS = "dados seguros".getBytes();

    @TempDir
    static Path pasta;

    private static String chaveServidor;

    private static String chaveCliente;

    private static String confianca;

    // Servidor comum e servidor que exige certificado do cliente
    private static HttpsServer comum;

    private static HttpsServer mutuo;

    @BeforeAll
    static void iniciarServidores() throws Exception {
        chaveServidor = pasta.resolve("servidor.p12").toString();
        chaveCliente = pasta.resolve("cliente.p12").toString();
        confianca = pasta.resolve("confianca.p12").toString();
        keytool("-genkeypair", "-alias", "servidor", "-keyalg", "RSA", "-dname", "CN=127.0.0.1", "-ext", "SAN=ip:127.0.0.1", "-keystore", chaveServidor);
        keytool("-genkeypair", "-alias", "cliente", "-keyalg", "RSA", "-dname", "CN=cliente", "-keystore", chaveCliente);
        // Each certificate is exported and imported into the one truststore, which keytool creates
        // on the first import; -noprompt skips the confirmation keytool would otherwise wait for.
        for (final String alias : new String[] {"servidor", "cliente"}) {
            final String certificado = pasta.resolve(alias + ".cer").toString();
            keytool("-exportcert", "-alias", alias, "-file", certificado, "-keystore", pasta.resolve(alias + ".p12").toString());
            keytool("-importcert", "-noprompt", "-alias", alias, "-file", certificado, "-keystore", confianca);
        }
        comum = iniciar(false);
        mutuo = iniciar(true);
    }

    @AfterAll
    static void pararServidores() {
        comum.stop(0);
        mutuo.stop(0);
    }

    private static void keytool(final String... argumentos) throws Exception {
        // Five extra slots: one for the keytool path and four for the fixed type and password
        // options. With four arguments the array has 9 cells: 0 is the path, 1 to 4 the arguments,
        // and 5 to 8 the fixed options.
        final String[] comando = new String[argumentos.length + 5];
        comando[0] = Paths.get(System.getProperty("java.home"), "bin", "keytool").toString();
        System.arraycopy(argumentos, 0, comando, 1, argumentos.length);
        System.arraycopy(new String[] {"-storetype", TIPO, "-storepass", SENHA}, 0, comando, argumentos.length + 1, 4);
        // Merging stderr into stdout and reading it fully before waitFor keeps the child from
        // blocking on a full pipe. That text becomes the assertion message when keytool exits
        // nonzero.
        final Process processo = new ProcessBuilder(comando).redirectErrorStream(true).start();
        final String saida = new String(processo.getInputStream().readAllBytes());
        assertEquals(0, processo.waitFor(), saida);
    }

    private static KeyStore carregar(final String caminho) throws Exception {
        final KeyStore keyStore = KeyStore.getInstance(TIPO);
        try (InputStream in = new FileInputStream(caminho)) {
            keyStore.load(in, SENHA.toCharArray());
        }
        return keyStore;
    }

    private static HttpsServer iniciar(final boolean exigirCertificadoCliente) throws Exception {
        final KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509");
        kmf.init(carregar(chaveServidor), SENHA.toCharArray());
        final TrustManagerFactory tmf = TrustManagerFactory.getInstance("SunX509");
        tmf.init(carregar(confianca));
        final SSLContext contexto = SSLContext.getInstance("TLS");
        // The trust managers let the server accept the self-signed client certificate held in the
        // shared truststore. The null random uses the default source.
        contexto.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);

        // Port 0 lets the system pick a free port, which url reads back. Backlog 0 means the
        // system default.
        final HttpsServer servidor = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        servidor.setHttpsConfigurator(new HttpsConfigurator(contexto) {
            @Override
            public void configure(final HttpsParameters parametros) {
                // setNeedClientAuth(true) makes the handshake fail when the client offers no
                // certificate, which the mutual-authentication tests rely on.
                final SSLParameters ssl = contexto.getDefaultSSLParameters();
                ssl.setNeedClientAuth(exigirCertificadoCliente);
                parametros.setSSLParameters(ssl);
            }
        });
        // Every path answers 200 with DADOS, so the /arquivo path used by url is arbitrary.
        servidor.createContext("/", troca -> {
            troca.sendResponseHeaders(200, DADOS.length);
            troca.getResponseBody().write(DADOS);
            troca.close();
        });
        servidor.start();
        return servidor;
    }

    private static String url(final HttpsServer servidor) {
        return "https://127.0.0.1:" + servidor.getAddress().getPort() + "/arquivo";
    }

    @Test
    void ignoraValidacaoDeServidorAutoassinado() throws Exception {
        // A default instance rejects the self-signed server certificate. Turning on
        // setIgnorarValidacaoSSL for the same instance makes its next download succeed.
        final ComunicacaoHTTP http = new ComunicacaoHTTP();
        assertThrows(ExcecaoAbrirConexao.class, () -> http.baixarArquivo(url(comum)));

        http.setIgnorarValidacaoSSL(true);
        assertArrayEquals(DADOS, http.baixarArquivo(url(comum)));
    }

    @Test
    void usaTruststorePropria() throws Exception {
        // The path constructor and the stream constructor both load the truststore that holds the
        // server certificate. A wrong password is expected to fail in the constructor itself.
        assertArrayEquals(DADOS, new ComunicacaoHTTP(confianca, SENHA, TIPO).baixarArquivo(url(comum)));
        try (InputStream trustStore = new FileInputStream(confianca)) {
            assertArrayEquals(DADOS, new ComunicacaoHTTP(trustStore, SENHA, TIPO).baixarArquivo(url(comum)));
        }
        assertThrows(ExcecaoInicializaoSSL.class, () -> new ComunicacaoHTTP(confianca, "errada", TIPO));
    }

    @Test
    void apresentaCertificadoDoCliente() throws Exception {
        // Trusting the server is not enough for mutuo: without a client key store the handshake is
        // refused, and this shows up as ExcecaoAbrirConexao.
        assertThrows(ExcecaoAbrirConexao.class, () -> new ComunicacaoHTTP(confianca, SENHA, TIPO).baixarArquivo(url(mutuo)));

        assertArrayEquals(DADOS, new ComunicacaoHTTP(chaveCliente, SENHA, TIPO, confianca, SENHA, TIPO).baixarArquivo(url(mutuo)));
        try (InputStream keyStore = new FileInputStream(chaveCliente); InputStream trustStore = new FileInputStream(confianca)) {
            assertArrayEquals(DADOS, new ComunicacaoHTTP(keyStore, SENHA, TIPO, trustStore, SENHA, TIPO).baixarArquivo(url(mutuo)));
        }
    }

    @Test
    void configuraSslDoProcesso() throws Exception {
        // setSSLParams changes the JVM-wide default factory, so it is saved here and restored in
        // finally.
        final SSLSocketFactory padrao = HttpsURLConnection.getDefaultSSLSocketFactory();
        try {
            SSLUtils.setSSLParams(chaveCliente, SENHA, TIPO, confianca, SENHA, TIPO);
            // A plain ComunicacaoHTTP with no stores of its own reaches mutuo, so the client
            // certificate comes from the process default set just above.
            assertArrayEquals(DADOS, new ComunicacaoHTTP().baixarArquivo(url(mutuo)));

            // Resetting the default first means the next success can only come from the byte-array
            // variant.
            HttpsURLConnection.setDefaultSSLSocketFactory(padrao);
            // As cópias temporárias das keystores recebidas em bytes são removidas
            final File temporarios = new File(System.getProperty("java.io.tmpdir"));
            final FilenameFilter copias = (pai, nome) -> nome.startsWith("bry_net");
            final HashSet<String> antes = new HashSet<>(Arrays.asList(temporarios.list(copias)));
            SSLUtils.setSSLParams(Files.readAllBytes(Paths.get(chaveCliente)), SENHA, TIPO, Files.readAllBytes(Paths.get(confianca)), SENHA, TIPO, null);
            assertArrayEquals(DADOS, new ComunicacaoHTTP().baixarArquivo(url(mutuo)));
            assertEquals(antes, new HashSet<>(Arrays.asList(temporarios.list(copias))));

            // Expected mapping: a missing key store file gives ExcecaoLeituraArquivo, an unknown
            // store type gives ExcecaoAbrirKeystore, and a null key password gives
            // ExcecaoInicializaoSSL.
            assertThrows(ExcecaoLeituraArquivo.class, () -> SSLUtils.setSSLParams(pasta.resolve("inexistente.p12").toString(), SENHA, confianca, SENHA));
            assertThrows(ExcecaoAbrirKeystore.class, () -> SSLUtils.setSSLParams(chaveCliente, SENHA, "DESCONHECIDO", confianca, SENHA));
            assertThrows(ExcecaoInicializaoSSL.class, () -> SSLUtils.setSSLParams(chaveCliente, null, TIPO, confianca, SENHA, TIPO));
        } finally {
            HttpsURLConnection.setDefaultSSLSocketFactory(padrao);
        }
    }

}
