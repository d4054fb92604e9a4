package br.com.seldetra.comuns.net.excecoes;

/**
 * tratarErro throws this for I/O failures, including a missing file.
 */
public class ExcecaoLeituraArquivo extends ExcecaoComunicacao {

    private static final long serialVersionUID = -5975671920896051341L;

    public ExcecaoLeituraArquivo() {
        super();
    }

    /**
     * Construtor para a classe ExcecaoLeituraArquivo
     *
     * @param s
     * @param cause
     */
    public ExcecaoLeituraArquivo(String s, Throwable cause) {
        super(s, cause);
    }

    /**
     * Construtor para a classe ExcecaoLeituraArquivo
     *
     * @param s
     */
    public ExcecaoLeituraArquivo(String s) {
        super(s);
    }

    /**
     * Construtor para a classe ExcecaoLeituraArquivo
     *
     * @param cause
     */
    public ExcecaoLeituraArquivo(Throwable cause) {
        super(cause);
    }

}
