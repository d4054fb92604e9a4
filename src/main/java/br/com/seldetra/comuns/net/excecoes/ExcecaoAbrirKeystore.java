package br.com.seldetra.comuns.net.excecoes;

/**
 * Thrown when a key or trust store cannot be loaded or written, for example on a
 * KeyStoreException, CertificateException or UnrecoverableKeyException.
 */
public class ExcecaoAbrirKeystore extends ExcecaoComunicacao {

    private static final long serialVersionUID = 8976811467142163404L;

    public ExcecaoAbrirKeystore() {
        super();
    }

    /**
     * Construtor para a classe ExcecaoAbrirKeystore
     *
     * @param s
     * @param cause
     */
    public ExcecaoAbrirKeystore(String s, Throwable cause) {
        super(s, cause);
    }

    /**
     * Construtor para a classe ExcecaoAbrirKeystore
     *
     * @param s
     */
    public ExcecaoAbrirKeystore(String s) {
        super(s);
    }

    /**
     * Construtor para a classe ExcecaoAbrirKeystore
     *
     * @param cause
     */
    public ExcecaoAbrirKeystore(Throwable cause) {
        super(cause);
    }

}
