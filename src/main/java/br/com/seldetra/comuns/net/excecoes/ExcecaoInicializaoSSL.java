package br.com.seldetra.comuns.net.excecoes;

/**
 * tratarErro throws this for NoSuchAlgorithmException, KeyManagementException and any exception it
 * does not classify.
 */
public class ExcecaoInicializaoSSL extends ExcecaoComunicacao {

    private static final long serialVersionUID = 1258135568589909806L;

    public ExcecaoInicializaoSSL() {
        super();
    }

    /**
     * Construtor para a classe ExcecaoInicializaoSSL
     *
     * @param s
     * @param cause
     */
    public ExcecaoInicializaoSSL(String s, Throwable cause) {
        super(s, cause);
    }

    /**
     * Construtor para a classe ExcecaoInicializaoSSL
     *
     * @param s
     */
    public ExcecaoInicializaoSSL(String s) {
        super(s);
    }

    /**
     * Construtor para a classe ExcecaoInicializaoSSL
     *
     * @param cause
     */
    public ExcecaoInicializaoSSL(Throwable cause) {
        super(cause);
    }

}
