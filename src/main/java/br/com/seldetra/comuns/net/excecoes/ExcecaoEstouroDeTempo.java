package br.com.seldetra.comuns.net.excecoes;

/**
 * Every constructor without a message argument uses the fixed default text.
 */
public class ExcecaoEstouroDeTempo extends ExcecaoComunicacao {

    private static final long serialVersionUID = 1545036286531521275L;

    private static String MENSAGEM_PADRAO = "Tempo limite excedido!";

    public ExcecaoEstouroDeTempo() {
        super(MENSAGEM_PADRAO);
    }

    /**
     * Construtor para a classe ExcecaoEstouroDeTempo
     *
     * @param s
     * @param cause
     */
    public ExcecaoEstouroDeTempo(String s, Throwable cause) {
        super(s, cause);
    }

    /**
     * Construtor para a classe ExcecaoEstouroDeTempo
     *
     * @param s
     */
    public ExcecaoEstouroDeTempo(String s) {
        super(s);
    }

    /**
     * Construtor para a classe ExcecaoEstouroDeTempo
     *
     * @param cause
     */
    public ExcecaoEstouroDeTempo(Throwable cause) {
        // Keeps the fixed default message instead of the cause's text.
        super(MENSAGEM_PADRAO, cause);
    }

}
