package br.com.seldetra.comuns.net.excecoes;

/**
 * Carries the response code and message when they are given. Constructors without them leave the
 * code at 0 and the message null.
 */
public class ExcecaoAbrirConexao extends ExcecaoComunicacao {

    private static final long serialVersionUID = 9139866308560589211L;

    private int codigoResposta;

    private String mensagemResposta;

    public ExcecaoAbrirConexao() {
        super();
    }

    /**
     * Construtor para a classe ExcecaoAbrirConexao
     *
     * @param cause
     * @param codigoResposta
     * @param mensagemResposta
     */
    public ExcecaoAbrirConexao(Throwable cause, int codigoResposta, String mensagemResposta) {
        // For example, code 404 and message "Not Found" give "Erro ao abrir conexao: 404 - Not
        // Found".
        super("Erro ao abrir conexao: " + codigoResposta + " - " + mensagemResposta, cause);
        this.codigoResposta = codigoResposta;
        this.mensagemResposta = mensagemResposta;
    }

    /**
     * The message stays null; only the code is recorded.
     */
    public ExcecaoAbrirConexao(int codigoResposta) {
		super("Erro ao abrir conexao: " + codigoResposta);
		this.codigoResposta = codigoResposta;
	}

	/**
     * Construtor para a classe ExcecaoAbrirConexao
     *
     * @param s
     * @param cause
     */
    public ExcecaoAbrirConexao(String s, Throwable cause) {
        super(s, cause);
    }

    /**
     * Construtor para a classe ExcecaoAbrirConexao
     *
     * @param s
     */
    public ExcecaoAbrirConexao(String s) {
        super(s);
    }

    /**
     * Construtor para a classe ExcecaoAbrirConexao
     *
     * @param cause
     */
    public ExcecaoAbrirConexao(Throwable cause) {
        super(cause);
    }

    /**
     * Returns 0 when no code was passed to the constructor.
     */
    public int getResponseCode() {
    	return this.codigoResposta;
    }

    public String getResponseMessage() {
    	return this.mensagemResposta;
    }
}
