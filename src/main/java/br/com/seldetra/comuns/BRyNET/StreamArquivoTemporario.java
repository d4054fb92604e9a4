package br.com.seldetra.comuns.BRyNET;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Stream de leitura de um arquivo temporário, que é removido quando o stream é fechado.
 */
public class StreamArquivoTemporario extends FileInputStream {

    private final File arquivo;

    /**
     * @param arquivo arquivo temporário a ser lido
     * @throws FileNotFoundException
     */
    public StreamArquivoTemporario(final File arquivo) throws FileNotFoundException {
        super(arquivo);
        this.arquivo = arquivo;
    }

    @Override
    public void close() throws IOException {
        // The stream is closed before deleting because an open file cannot be removed on some
        // platforms. The result of delete is ignored.
        super.close();
        this.arquivo.delete();
    }

}
