import br.com.seldetra.comuns.net.ComunicacaoHTTP;

/**
 * Exemplo de uso: baixa uma URL para uma pasta local e mostra a resposta.
 * <p>
 * Uso: java -cp "target/classes:target/dependency/*" exemplo/Exemplo.java URL PASTA
 * </p>
 */
public class Exemplo {

    public static void main(final String[] args) throws Exception {
        final String url = args[0];
        String nome = url.substring(url.lastIndexOf('/') + 1);
        if (nome.isEmpty()) {
            nome = "index.html";
        }

        final ComunicacaoHTTP comunicacao = new ComunicacaoHTTP();
        final byte[] dados = comunicacao.baixarArquivo(url, args[1], nome);

        System.out.println("Código da resposta: " + comunicacao.getResponseCode());
        System.out.println("Tipo do conteúdo: " + comunicacao.getContentType());
        System.out.println("Bytes salvos em " + args[1] + "/" + nome + ": " + dados.length);
    }

}
