/*
 * Runs ComunicacaoHTTP against one local HttpServer whose paths are registered by responder before
 * start: fixed data, a 64 KiB body, an echo, error codes, a slow reply and two redirects. Each
 * handler stores the last request's headers and body in static volatile fields, which tests read
 * right after a call to check what was sent, so every check holds only for the most recent
 * request. partes and assertParte parse the stored multipart body, and iniciarProxy starts a
 * throwaway proxy that answers requests itself. Tests that touch process-wide proxy properties or
 * the default Authenticator restore them in finally.
 */
package br.com.seldetra.comuns.net;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import br.com.seldetra.comuns.net.excecoes.ExcecaoAbrirConexao;
import br.com.seldetra.comuns.net.excecoes.ExcecaoEnvioDeDados;
import br.com.seldetra.comuns.net.excecoes.ExcecaoEstouroDeTempo;
import br.com.seldetra.comuns.net.util.TransporteDeArquivo;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.net.Authenticator;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Testa os trabalhos de ComunicacaoHTTP contra um servidor HTTP local.
 */
class ComunicacaoHTTPTest {

    /**
     * Encoded as UTF-8 explicitly because ú takes two bytes, so the 19 characters become 20 bytes,
     * and that length is what gets checked against the received size.
     */
    private static final byte[] DADOS = "conteúdo do arquivo".getBytes(StandardCharsets.UTF_8);

    private static HttpServer servidor;

    private static String base;

    // Última requisição recebida pelo servidor
    private static volatile Headers cabecalhos;

    private static volatile byte[] corpo;

    /**
     * An instance field, so each test gets its own fresh directory.
     */
    @TempDir
    Path pasta;

    @BeforeAll
    static void iniciarServidor() throws Exception {
        servidor = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // A cached pool lets the sleeping /lento handler run without holding up other exchanges.
        servidor.setExecutor(Executors.newCachedThreadPool());
        base = "http://127.0.0.1:" + servidor.getAddress().getPort();
        responder("/dados", 200, DADOS);
        // A zero-filled 64 KiB body, far above the 1024-byte limit set in the stream test.
        responder("/grande", 200, new byte[64 * 1024]);
        responder("/eco", 200, null);
        responder("/ausente", 404, DADOS);
        responder("/restrito", 401, DADOS);
        responder("/lento", 200, DADOS);
        // The redirect targets are absolute URLs built from base, so base must be set first.
        responder("/redireciona-dados", 302, (base + "/dados").getBytes());
        responder("/redireciona-eco", 302, (base + "/eco").getBytes());
        servidor.start();
    }

    @AfterAll
    static void pararServidor() {
        servidor.stop(0);
    }

    /**
     * Registra um caminho que guarda a requisição e responde com o código e os dados informados
     * (o corpo recebido quando os dados são nulos; o endereço do Location quando o código é 302).
     */
    private static void responder(final String caminho, final int codigo, final byte[] resposta) {
        servidor.createContext(caminho, troca -> {
            cabecalhos = troca.getRequestHeaders();
            // The body is read even for GET, where it is an empty array, so corpo always reflects
            // the latest request.
            corpo = troca.getRequestBody().readAllBytes();
            byte[] saida = resposta == null ? corpo : resposta;
            if (codigo == 302) {
                troca.getResponseHeaders().add("Location", new String(resposta));
                saida = new byte[0];
            }
            if (codigo == 401) {
                // The Basic challenge makes the client treat the 401 as an authentication request,
                // which lets the proxy test check that no Authorization header follows.
                troca.getResponseHeaders().add("WWW-Authenticate", "Basic realm=\"servidor\"");
            }
            if (caminho.equals("/lento")) {
                try {
                    // A 1500 ms sleep, well above the 300 ms timeout later set for this path.
                    Thread.sleep(1500);
                } catch (final InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
            troca.getResponseHeaders().add("Content-Type", "text/plain");
            // HttpServer treats length 0 as a chunked body of unknown size, so an empty body is
            // sent as -1, which means no body at all.
            troca.sendResponseHeaders(codigo, saida.length == 0 ? -1 : saida.length);
            troca.getResponseBody().write(saida);
            troca.close();
        });
    }

    /**
     * Partes multipart do último corpo recebido: campo -> {filename, Content-Type, conteúdo}.
     */
    private static Map<String, String[]> partes() {
        final String tipo = cabecalhos.getFirst("Content-Type");
        assertTrue(tipo.startsWith("multipart/form-data; boundary="));
        final String separador = "--" + tipo.substring(tipo.indexOf('=') + 1);
        // DOTALL lets the content span lines, and the greedy last group stops at the final CRLF of
        // a segment, the one just before the next boundary.
        final Pattern parte = Pattern.compile("name=\"(.*?)\"; filename=\"(.*?)\"\r\nContent-Type: (.*?)\r\n\r\n(.*)\r\n", Pattern.DOTALL);
        final Map<String, String[]> partes = new HashMap<>();
        // Splitting on --separator yields one segment per part, plus a leading empty piece and a
        // trailing -- piece that do not match and are skipped. For example, the segment for campoB
        // maps to {b.xml, application/xml, <b/>}; when field names repeat, the last part wins.
        for (final String texto : new String(corpo, StandardCharsets.UTF_8).split(Pattern.quote(separador))) {
            final Matcher m = parte.matcher(texto);
            if (m.find()) {
                partes.put(m.group(1), new String[] {m.group(2), m.group(3), m.group(4)});
            }
        }
        return partes;
    }

    private static void assertParte(final String campo, final String nomeArquivo, final String tipo, final byte[] dados) {
        // Contents are compared as UTF-8 text, matching how partes decoded the body.
        assertArrayEquals(new String[] {nomeArquivo, tipo, new String(dados, StandardCharsets.UTF_8)}, partes().get(campo));
    }

    /**
     * Inicia um proxy que responde ele mesmo às requisições, exigindo a credencial Basic quando ela não é nula.
     */
    private static HttpServer iniciarProxy(final String credencial) throws Exception {
        final HttpServer proxy = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        proxy.createContext("/", troca -> {
            // A client going through an HTTP proxy puts the absolute URL in the request line, so
            // the reply echoes the full target address.
            final byte[] resposta = ("pelo proxy " + troca.getRequestURI()).getBytes();
            // With no credential every request passes. Otherwise Proxy-Authorization must equal
            // Basic plus the Base64 of the credential, or the proxy returns 407 with a Basic
            // challenge.
            final boolean autorizado = credencial == null
                    || ("Basic " + Base64.getEncoder().encodeToString(credencial.getBytes())).equals(troca.getRequestHeaders().getFirst("Proxy-Authorization"));
            if (!autorizado) {
                troca.getResponseHeaders().add("Proxy-Authenticate", "Basic realm=\"proxy\"");
            }
            troca.sendResponseHeaders(autorizado ? 200 : 407, resposta.length);
            troca.getResponseBody().write(resposta);
            troca.close();
        });
        proxy.start();
        return proxy;
    }

    private static List<TransporteDeArquivo> lista() {
        // The first entry sets no type or field, so the default type and the file name as field
        // name are expected; the second entry sets both.
        return Arrays.asList(new TransporteDeArquivo("a.txt", DADOS),
                new TransporteDeArquivo("b.xml", "<b/>".getBytes(), "application/xml", "campoB"));
    }

    private static void assertLista() {
        assertEquals(2, partes().size());
        assertParte("a.txt", "a.txt", "application/octet-stream", DADOS);
        assertParte("campoB", "b.xml", "application/xml", "<b/>".getBytes());
    }

    @Test
    void baixaBytesSeguindoRedirecionamento() throws Exception {
        final ComunicacaoHTTP http = new ComunicacaoHTTP();
        assertArrayEquals(DADOS, http.baixarArquivo(base + "/dados"));
        assertEquals(200, http.getResponseCode());
        assertEquals("text/plain", http.getContentType());
        assertEquals(Collections.singletonList("text/plain"), http.getHeaderFields().get("Content-type"));

        assertArrayEquals(DADOS, http.baixarArquivo(new URL(base + "/redireciona-dados")));
        assertEquals(200, http.getResponseCode());
        // After the redirect the size reflects the final /dados response, which is 20 bytes.
        assertEquals(DADOS.length, http.getTamanhoDadosASeremRecebidos());
    }

    @Test
    void baixaParaArquivoLocal() throws Exception {
        // The folder nova does not exist yet; the download is expected to create it before writing
        // dados.txt.
        final String destino = pasta.resolve("nova").toString();
        assertArrayEquals(DADOS, new ComunicacaoHTTP().baixarArquivo(base + "/dados", destino, "dados.txt"));
        assertArrayEquals(DADOS, Files.readAllBytes(Paths.get(destino, "dados.txt")));
    }

    @Test
    void baixaStreamDaMemoriaEDoArquivoTemporario() throws Exception {
        final ComunicacaoHTTP http = new ComunicacaoHTTP();
        try (InputStream in = http.baixarArquivoStream(new URL(base + "/dados"))) {
            assertArrayEquals(DADOS, in.readAllBytes());
        }

        // Entries are listed before and after the call. With the limit at 1024 bytes, the 64 KiB
        // response is expected to land in exactly one new file there, which is deleted once the
        // stream is closed.
        final File temporarios = new File(System.getProperty("java.io.tmpdir"), "acme_temp");
        final List<String> antes = Arrays.asList(temporarios.list());
        http.setLimite(1024);
        final InputStream in = http.baixarArquivoStream(new URL(base + "/grande"));
        final List<String> criados = new ArrayList<>(Arrays.asList(temporarios.list()));
        criados.removeAll(antes);
        assertEquals(1, criados.size());
        assertArrayEquals(new byte[64 * 1024], in.readAllBytes());
        in.close();
        assertFalse(new File(temporarios, criados.get(0)).exists());
    }

    @Test
    void sobeArquivoMultipartComCookie() throws Exception {
        final ComunicacaoHTTP http = new ComunicacaoHTTP();
        // The cookie is set once and checked on the first and last of three uploads, so it is
        // expected on every request.
        http.setCookie("sessao", "123");
        Files.write(pasta.resolve("local.bin"), DADOS);
        // The folder and the file name are passed separately, with the folder ending in the
        // separator; the return value is the response code.
        assertEquals(200, http.subirArquivo(new URL(base + "/eco"), "local.bin", pasta + File.separator, "campoLocal"));
        assertParte("campoLocal", "local.bin", "application/octet-stream", DADOS);
        assertEquals("sessao=123", cabecalhos.getFirst("Cookie"));

        assertEquals(200, http.subirArquivo(base + "/eco", "bytes.txt", "bytes".getBytes(), "campo"));
        assertParte("campo", "bytes.txt", "application/octet-stream", "bytes".getBytes());

        assertEquals(200, http.subirArquivo(new URL(base + "/eco"), "fluxo.txt", new ByteArrayInputStream(DADOS), "arquivo"));
        assertParte("arquivo", "fluxo.txt", "application/octet-stream", DADOS);
        assertEquals("sessao=123", cabecalhos.getFirst("Cookie"));
    }

    @Test
    void trocaBytesComAutenticacaoERedirecionamento() throws Exception {
        final ComunicacaoHTTP http = new ComunicacaoHTTP();
        http.setParametrosAutenticacao("usuario", "senha");
        assertEquals("dXN1YXJpbzpzZW5oYQ==", new String(ComunicacaoHTTP.encode("usuario:senha".getBytes())));

        assertArrayEquals(DADOS, http.trocarArquivos(new URL(base + "/eco"), DADOS, "application/xml"));
        assertArrayEquals(DADOS, corpo);
        assertEquals("application/xml", cabecalhos.getFirst("Content-type"));
        assertEquals("Basic dXN1YXJpbzpzZW5oYQ==", cabecalhos.getFirst("Authorization"));

        // Because /eco echoes the request body, an equal result shows the body reached /eco again
        // after the 302.
        assertArrayEquals(DADOS, http.trocarArquivos(new URL(base + "/redireciona-eco"), DADOS, "application/xml"));
        assertEquals(200, http.getResponseCode());
    }

    @Test
    void trocaStream() throws Exception {
        final InputStream resposta = new ComunicacaoHTTP().trocarArquivos(new URL(base + "/eco"), new ByteArrayInputStream(DADOS), "text/plain");
        assertArrayEquals(DADOS, resposta.readAllBytes());
        assertEquals("text/plain", cabecalhos.getFirst("Content-type"));
    }

    @Test
    void trocaListaDeArquivos() throws Exception {
        final ComunicacaoHTTP http = new ComunicacaoHTTP();
        // /eco returns the multipart body it received, so the returned bytes must equal corpo.
        assertArrayEquals(http.trocarArquivos(new URL(base + "/eco"), lista()), corpo);
        assertLista();

        final InputStream resposta = http.trocarArquivosStream(new URL(base + "/eco"), lista());
        assertArrayEquals(corpo, resposta.readAllBytes());
        assertLista();
    }

    @Test
    void enviaPropriedadesEmCadaRequisicao() throws Exception {
        final ComunicacaoHTTP http = new ComunicacaoHTTP();
        // One property added to the instance is expected on both a POST and a later GET.
        http.addPropriedade("X-Sistema", "abc");
        http.trocarArquivos(new URL(base + "/eco"), DADOS, "text/plain");
        assertEquals("abc", cabecalhos.getFirst("X-Sistema"));
        http.baixarArquivo(base + "/dados");
        assertEquals("abc", cabecalhos.getFirst("X-Sistema"));
    }

    @Test
    void passaPorProxyComAutenticacao() throws Exception {
        final HttpServer proxy = iniciarProxy("usuario:senha");
        final int porta = proxy.getAddress().getPort();
        try {
            final ComunicacaoHTTP semCredenciais = new ComunicacaoHTTP();
            semCredenciais.setProxy("127.0.0.1", porta);
            // Without proxy credentials, the 407 shows up as ExcecaoAbrirConexao carrying that
            // code.
            assertEquals(407, assertThrows(ExcecaoAbrirConexao.class, () -> semCredenciais.baixarArquivo(base + "/dados")).getResponseCode());

            final ComunicacaoHTTP http = new ComunicacaoHTTP();
            http.setProxy("127.0.0.1", porta, null, "usuario", "senha");
            assertEquals("pelo proxy " + base + "/dados", new String(http.baixarArquivo(base + "/dados")));

            // As credenciais do proxy não vão para um servidor que pede autenticação
            assertEquals(401, assertThrows(ExcecaoAbrirConexao.class, () -> new ComunicacaoHTTP().baixarArquivo(base + "/restrito")).getResponseCode());
            assertNull(cabecalhos.getFirst("Authorization"));
        } finally {
            proxy.stop(0);
            // Clears the process-wide Authenticator so that no credentials set up here answer
            // challenges in later tests.
            Authenticator.setDefault(null);
        }
    }

    @Test
    void passaPorProxyDoProcesso() throws Exception {
        final HttpServer proxy = iniciarProxy("usuario:senha");
        // These process properties are saved along with the default Authenticator and restored
        // afterwards; any that were unset are cleared again.
        final String[] nomes = {"http.proxyHost", "http.proxyPort", "http.nonProxyHosts", "http.auth.ntlm.domain", "http.proxyUser", "http.proxyPassword"};
        final String[] valores = new String[nomes.length];
        for (int i = 0; i < nomes.length; i++) {
            valores[i] = System.getProperty(nomes[i]);
        }
        final Authenticator autenticador = Authenticator.getDefault();
        try {
            // Runs with an empty list before configurarProxy, because by default the JDK sends
            // requests for 127.* directly and base would bypass the proxy.
            Comunicacao.setSemProxyPara("");
            new ComunicacaoHTTP().configurarProxy("127.0.0.1", Integer.toString(proxy.getAddress().getPort()), null, "usuario", "senha");
            // A fresh instance still goes through the proxy, so the proxy setting applies to the
            // whole process.
            assertEquals("pelo proxy " + base + "/dados", new String(new ComunicacaoHTTP().baixarArquivo(base + "/dados")));
        } finally {
            proxy.stop(0);
            for (int i = 0; i < nomes.length; i++) {
                if (valores[i] == null) {
                    System.clearProperty(nomes[i]);
                } else {
                    System.setProperty(nomes[i], valores[i]);
                }
            }
            Authenticator.setDefault(autenticador);
        }
    }

    @Test
    void errosDeConexaoEnvioETempo() throws Exception {
        final ComunicacaoHTTP http = new ComunicacaoHTTP();
        assertEquals("URL para download inválida!", assertThrows(ExcecaoAbrirConexao.class, () -> http.baixarArquivo("sem-protocolo")).getMessage());
        // The .invalid top-level domain never resolves, so the lookup fails by design.
        assertEquals("Servidor inexistente!", assertThrows(ExcecaoAbrirConexao.class, () -> http.baixarArquivo("http://servidor.invalid/")).getMessage());
        assertEquals(404, assertThrows(ExcecaoAbrirConexao.class, () -> http.baixarArquivo(base + "/ausente")).getResponseCode());

        // Binding port 0 and then closing the socket leaves a port with no listener; the refused
        // connection is expected as ExcecaoEstouroDeTempo.
        final int portaFechada;
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            portaFechada = socket.getLocalPort();
        }
        assertThrows(ExcecaoEstouroDeTempo.class, () -> http.baixarArquivo("http://127.0.0.1:" + portaFechada + "/"));
        // 300 ms is below the 1500 ms sleep of /lento, so the read times out.
        http.setTimeOut(300);
        assertThrows(ExcecaoEstouroDeTempo.class, () -> http.baixarArquivo(base + "/lento"));

        // A missing local file and an empty list are both expected to fail as ExcecaoEnvioDeDados.
        assertThrows(ExcecaoEnvioDeDados.class, () -> http.subirArquivo(base + "/eco", "inexistente", pasta + File.separator, "campo"));
        assertThrows(ExcecaoEnvioDeDados.class, () -> http.trocarArquivos(new URL(base + "/eco"), new ArrayList<TransporteDeArquivo>()));
    }

}
