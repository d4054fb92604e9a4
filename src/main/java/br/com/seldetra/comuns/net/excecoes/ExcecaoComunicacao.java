package br.com.seldetra.comuns.net.excecoes;

/**
 * Checked root of the package's exceptions, so a caller can catch this one type for every
 * communication error.
 */
public class ExcecaoComunicacao extends Exception {

    private static final long serialVersionUID = 9139866308560589211L;

    public ExcecaoComunicacao() {
        super();
    }

    /**
     * Construtor para a classe ExcecaoComunicacao
     *
     * @param s
     * @param cause
     */
    public ExcecaoComunicacao(String s, Throwable cause) {
        super(s, cause);
    }

    /**
     * Construtor para a classe ExcecaoComunicacao
     *
     * @param s
     */
    public ExcecaoComunicacao(String s) {
        super(s);
    }

    /**
     * Construtor para a classe ExcecaoComunicacao
     *
     * @param cause
     */
    public ExcecaoComunicacao(Throwable cause) {
        // The message is the cause's toString(), as with Exception(Throwable).
        super(cause);
    }

}
