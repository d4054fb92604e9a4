package br.com.seldetra.comuns.BRyNET;

import br.com.seldetra.comuns.net.util.TransporteDeArquivo;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

/**
 * Requisição POST multipart/form-data sobre uma {@link HttpURLConnection}.
 * <p>
 * As partes ficam em memória até {@link #enviar()}, de modo que o cookie pode ser definido depois delas.
 * </p>
 */
public class RequisicaoMultipartFormData {

    private static final String FIM_DE_LINHA = "\r\n";

    private static final String TIPO_PADRAO = "application/octet-stream";

    private final HttpURLConnection conexao;

    /**
     * A new boundary per instance, used both in the header and in every delimiter of the body.
     */
    private final String separador = UUID.randomUUID().toString();

    private final ByteArrayOutputStream corpo = new ByteArrayOutputStream();

    /**
     * Prepara a conexão para o envio multipart/form-data.
     *
     * @param conexao
     * @throws IOException
     */
    public RequisicaoMultipartFormData(final HttpURLConnection conexao) throws IOException {
        this.conexao = conexao;
        this.conexao.setRequestMethod("POST");
        // Headers must be set before enviar, since getOutputStream opens the connection and
        // HttpURLConnection rejects later setRequestProperty calls. Buffering the body is what
        // lets definirCookie come after the parts.
        this.conexao.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + this.separador);
    }

    /**
     * Adiciona um arquivo no campo informado.
     *
     * @param nomeArquivo
     * @param nomeCampo
     * @param dados
     * @throws IOException
     */
    public void adicionarArquivo(final String nomeArquivo, final String nomeCampo, final InputStream dados) throws IOException {
        adicionarArquivo(new TransporteDeArquivo(nomeArquivo, dados, null, nomeCampo));
    }

    /**
     * Adiciona um arquivo no campo identificadorArquivo (ou nomeArquivo, quando este for nulo).
     *
     * @param arquivo
     * @throws IOException
     */
    public void adicionarArquivo(final TransporteDeArquivo arquivo) throws IOException {
        // The field name falls back to the file name; the file name always goes into filename.
        final String campo = arquivo.getIdentificadorArquivo() != null ? arquivo.getIdentificadorArquivo() : arquivo.getNomeArquivo();
        final String tipo = arquivo.getMimeType() != null ? arquivo.getMimeType() : TIPO_PADRAO;
        escrever("--" + this.separador + FIM_DE_LINHA
                + "Content-Disposition: form-data; name=\"" + campo + "\"; filename=\"" + arquivo.getNomeArquivo() + "\"" + FIM_DE_LINHA
                + "Content-Type: " + tipo + FIM_DE_LINHA + FIM_DE_LINHA);
        // The file's stream is read to its end but not closed here.
        UtilitariosIO.copiar(arquivo.getDadosArquivo(), this.corpo);
        escrever(FIM_DE_LINHA);
    }

    /**
     * Define o cookie enviado com a requisição.
     *
     * @param nome
     * @param valor
     */
    public void definirCookie(final String nome, final String valor) {
        this.conexao.setRequestProperty("Cookie", nome + "=" + valor);
    }

    /**
     * Envia a requisição e retorna a resposta do servidor, já lida para a memória.
     *
     * @return
     * @throws IOException
     */
    public InputStream enviar() throws IOException {
        // The closing delimiter ends with two extra dashes and is appended on each call.
        escrever("--" + this.separador + "--" + FIM_DE_LINHA);
        final OutputStream saida = this.conexao.getOutputStream();
        this.corpo.writeTo(saida);
        UtilitariosIO.fechar(saida);

        // For error status codes getInputStream throws IOException, so only successful replies are
        // copied.
        final InputStream resposta = this.conexao.getInputStream();
        final ByteArrayOutputStream conteudo = new ByteArrayOutputStream();
        UtilitariosIO.copiar(resposta, conteudo);
        UtilitariosIO.fechar(resposta);
        // The whole reply is held in memory so the connection stream can be closed before
        // returning.
        return new ByteArrayInputStream(conteudo.toByteArray());
    }

    private void escrever(final String texto) throws IOException {
        this.corpo.write(texto.getBytes(StandardCharsets.UTF_8));
    }

}
