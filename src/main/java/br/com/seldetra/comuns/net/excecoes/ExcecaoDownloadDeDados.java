package br.com.seldetra.comuns.net.excecoes;

/**
 * Every constructor without a message argument uses the fixed default text.
 */
public class ExcecaoDownloadDeDados extends ExcecaoComunicacao {

    private static final long serialVersionUID = -4594090169714773207L;

    private static String MENSAGEM_PADRAO = "Erro ao obter dados do servidor!";

    public ExcecaoDownloadDeDados() {
        super(MENSAGEM_PADRAO);
    }

    /**
     * Construtor para a classe ExcecaoDownloadDeDados
     *
     * @param s
     * @param cause
     */
    public ExcecaoDownloadDeDados(String s, Throwable cause) {
        super(s, cause);
    }

    /**
     * Construtor para a classe ExcecaoDownloadDeDados
     *
     * @param s
     */
    public ExcecaoDownloadDeDados(String s) {
        super(s);
    }

    /**
     * Construtor para a classe ExcecaoDownloadDeDados
     *
     * @param cause
     */
    public ExcecaoDownloadDeDados(Throwable cause) {
        // Keeps the fixed default message instead of the cause's text.
        super(MENSAGEM_PADRAO, cause);
    }

}
