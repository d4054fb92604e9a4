/*
 * Abstract base for transferring files over HTTP. Subclasses implement the download, upload and
 * exchange overloads, while this class holds the shared settings: buffer size, size limit, timeout
 * and a per-instance Proxy. It configures a proxy in two ways: setProxyGlobal writes the
 * http.proxy* system properties and then rereads them, while setProxy stores a Proxy object on
 * this instance. Either path can install the JVM-wide default Authenticator, so the last
 * configuration made by any instance applies to the whole process.
 */
package br.com.seldetra.comuns.net;

import br.com.seldetra.comuns.net.excecoes.ExcecaoComunicacao;
import br.com.seldetra.comuns.net.proxy.ProxyAuthenticator;
import br.com.seldetra.comuns.net.util.TransporteDeArquivo;

import java.io.InputStream;
import java.net.Authenticator;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class Comunicacao {

    private static final Logger LOGGER = LoggerFactory.getLogger(Comunicacao.class);

    /**
     * Static, so one value is shared by every instance and subclass; changing it affects them all.
     */
    protected static int tamanhoBuffer = 4096;

    /**
     * Default is 100*1024 = 102400.
     */
    protected int limite = 100*1024;

    /**
     * Default is 120*1000 = 120000.
     */
    protected int timeOut = 120*1000;

    /**
     * Stays null until a setProxy overload runs; the constructor does not fill it from the system
     * properties.
     */
    protected Proxy proxy;

    public Comunicacao() {
        // Installs an Authenticator only when the proxy host, port, user and password properties
        // are all already set.
        lerProxyDoSistema();
    }

    public abstract byte[] baixarArquivo(URL endereco) throws ExcecaoComunicacao;

    public abstract byte[] baixarArquivo(String arquivo) throws ExcecaoComunicacao;

    public abstract byte[] baixarArquivo(String endereco, String diretorio, String nomeArquivo) throws ExcecaoComunicacao;

    public abstract void subirArquivo(String endereco, String nomeArquivo, String diretorio, String nomeCampo) throws ExcecaoComunicacao;

    public abstract int subirArquivo(URL endereco, String nomeArquivo, String diretorio, String nomeCampo) throws ExcecaoComunicacao;

    public abstract int subirArquivo(URL endereco, String nomeArquivo, byte[] dados, String nomeCampo) throws ExcecaoComunicacao;

    public abstract int subirArquivo(String endereco, String nomeArquivo, byte[] dados, String nomeCampo) throws ExcecaoComunicacao;

    public abstract byte[] trocarArquivos(URL endereco, byte[] arquivos, String boundary) throws ExcecaoComunicacao;

    public abstract InputStream trocarArquivos(URL endereco, InputStream fluxo, String boundary)throws ExcecaoComunicacao;

    public abstract byte[] trocarArquivos(URL endereco, List<TransporteDeArquivo> arquivos) throws ExcecaoComunicacao;

    public abstract InputStream trocarArquivosStream(URL endereco, List<TransporteDeArquivo> arquivos) throws ExcecaoComunicacao;

    public abstract InputStream baixarArquivoStream(URL endereco) throws ExcecaoComunicacao;

    public abstract int subirArquivo(URL endereco, String nomeArquivo, InputStream fluxo, String nomeCampo) throws ExcecaoComunicacao;

    public static void setSemProxyPara(final String enderecos) {
        // Replaces any earlier http.nonProxyHosts value for the whole JVM rather than appending to
        // it.
        System.setProperty("http.nonProxyHosts", enderecos);
    }

    public void setProxyGlobal(final String host, final String porta) {
        System.setProperty("http.proxyHost", host);
        System.setProperty("http.proxyPort", porta);
        // Rereading the properties is what turns the stored http.proxyUser and http.proxyPassword
        // into an installed Authenticator; without this step they would apply only to the next
        // constructed instance.
        lerProxyDoSistema();
    }

    public void setProxyGlobal(final String host, final String porta, final String nomeDominio, final String usuario, final String senha) {
        // A null domain clears the property, so a domain from an earlier call is not prefixed to
        // the new user.
        if (nomeDominio != null) {
            System.setProperty("http.auth.ntlm.domain", nomeDominio);
        } else {
            System.clearProperty("http.auth.ntlm.domain");
        }
        // System.setProperty rejects null values, so usuario and senha must be non-null here; they
        // are set before delegating so that lerProxyDoSistema sees them.
        System.setProperty("http.proxyUser", usuario);
        System.setProperty("http.proxyPassword", senha);
        setProxyGlobal(host, porta);
    }

    public int getTimeOut() {
        return timeOut;
    }

    public void setTimeOut(int timeOut) {
        this.timeOut = timeOut;
    }

    public int getLimite() {
        return this.limite;
    }

    public void setLimite(final int limite) {
        this.limite = limite;
    }

    public Proxy getProxy() {
        return proxy;
    }

    public void setProxy(Proxy proxy) {
        this.proxy = proxy;
    }

    public void setProxy(final String host, final int porta) {
        setProxy(Proxy.Type.HTTP, host, porta);
    }

    public void setProxy(final String host, final int porta, final String nomeDominio, final String usuario, final String senha) {
        setProxy(Proxy.Type.HTTP, host, porta, nomeDominio, usuario, senha);
    }

    public void setProxy(Proxy.Type tipo, final String host, final int porta) {
        setProxy(new Proxy(tipo, new InetSocketAddress(host, porta)));
    }

    public void setProxy(Proxy.Type tipo, final String host, final int porta, final String nomeDominio, final String usuario, final String senha) {
        setProxy(new Proxy(tipo, new InetSocketAddress(host, porta)));
        // The proxy applies only to this instance, but the credentials become the JVM-wide default
        // Authenticator.
        autenticarProxy(nomeDominio, usuario, senha);
    }

    private static void lerProxyDoSistema() {
        String host = System.getProperty("http.proxyHost");
        String porta = System.getProperty("http.proxyPort");
        // If either host or port is missing, nothing happens and any previously installed
        // Authenticator stays in place.
        if ((host != null) && (porta != null)) {
            LOGGER.debug("Utilizando proxy: {}:{}", host, porta);
            String dominio = System.getProperty("http.auth.ntlm.domain");
            String usuario = System.getProperty("http.proxyUser");
            String senha = System.getProperty("http.proxyPassword");
            autenticarProxy(dominio, usuario, senha);
        }
    }

    private static void autenticarProxy(final String nomeDominio, final String usuario, final String senha) {
        if ((usuario != null) && (senha != null)) {
            LOGGER.debug("Proxy autenticado: true");
            LOGGER.debug("Proxy usuário: {} Proxy senha: ******", usuario);
            String aux = usuario;
            if (nomeDominio != null) {
                LOGGER.debug("Proxy com dominio: {}", nomeDominio);
                aux = nomeDominio + "\\" + usuario;
            }
            // Replaces the default Authenticator for the whole process.
            Authenticator.setDefault(new ProxyAuthenticator(aux, senha));
        } else {
            LOGGER.debug("Proxy autenticado: false");
        }
    }

    public void configurarProxy(final String servidor, final String porta) {
        setProxyGlobal(servidor, porta);
    }

    /**
     * The login argument is passed on as the domain name.
     */
    public void configurarProxy(final String servidor, final String porta, final String login, final String usuario, final String senha) {
        setProxyGlobal(servidor, porta, login, usuario, senha);
    }

}
