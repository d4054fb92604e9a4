package br.com.seldetra.comuns.net.excecoes;

/**
 * Every constructor without a message argument uses the fixed default text.
 */
public class ExcecaoEnvioDeDados extends ExcecaoComunicacao {

    private static final long serialVersionUID = -3490551576454176075L;

    private static String MENSAGEM_PADRAO = "Erro ao enviar dados ao servidor!";

    public ExcecaoEnvioDeDados() {
        super(MENSAGEM_PADRAO);
    }

    /**
     * Construtor para a classe ExcecaoEnvioDeDados
     *
     * @param s
     * @param cause
     */
    public ExcecaoEnvioDeDados(String s, Throwable cause) {
        super(s, cause);
    }

    /**
     * Construtor para a classe ExcecaoEnvioDeDados
     *
     * @param s
     */
    public ExcecaoEnvioDeDados(String s) {
        super(s);
    }

    /**
     * Construtor para a classe ExcecaoEnvioDeDados
     *
     * @param cause
     */
    public ExcecaoEnvioDeDados(Throwable cause) {
        // Keeps the fixed default message instead of the cause's text.
        super(MENSAGEM_PADRAO, cause);
    }

}
