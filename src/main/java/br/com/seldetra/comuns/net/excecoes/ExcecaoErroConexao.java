package br.com.seldetra.comuns.net.excecoes;

/**
 * Adds no state; it differs from ExcecaoComunicacao only in type, so callers can catch it on its
 * own.
 */
public class ExcecaoErroConexao extends ExcecaoComunicacao {

    private static final long serialVersionUID = 2638410327129596983L;

    public ExcecaoErroConexao() {
        super();
    }

    /**
     * Construtor para a classe ExcecaoErroConexao
     *
     * @param s
     * @param cause
     */
    public ExcecaoErroConexao(String s, Throwable cause) {
        super(s, cause);
    }

    /**
     * Construtor para a classe ExcecaoErroConexao
     *
     * @param s
     */
    public ExcecaoErroConexao(String s) {
        super(s);
    }

    /**
     * Construtor para a classe ExcecaoErroConexao
     *
     * @param cause
     */
    public ExcecaoErroConexao(Throwable cause) {
        super(cause);
    }

}
