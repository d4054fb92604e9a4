package br.com.seldetra.comuns.BRyNET;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Utilitários de streams e arquivos.
 */
public final class UtilitariosIO {

    private UtilitariosIO() {
        super();
    }

    /**
     * Copia todo o conteúdo do stream de entrada para o stream de saída.
     *
     * @param entrada
     * @param saida
     * @throws IOException
     */
    public static void copiar(final InputStream entrada, final OutputStream saida) throws IOException {
        // Copies in 4096-byte chunks until end of stream. Neither stream is closed or flushed
        // here.
        final byte[] buffer = new byte[4096];
        int bytesLidos;
        while (-1 != (bytesLidos = entrada.read(buffer))) {
            // Only the bytesLidos actually read are written, since read may return fewer than
            // 4096.
            saida.write(buffer, 0, bytesLidos);
        }
    }

    /**
     * Fecha o stream de entrada.
     *
     * @param entrada
     * @throws IOException
     */
    public static void fechar(final InputStream entrada) throws IOException {
        entrada.close();
    }

    /**
     * Fecha o stream de saída.
     *
     * @param saida
     * @throws IOException
     */
    public static void fechar(final OutputStream saida) throws IOException {
        saida.close();
    }

    /**
     * Grava os bytes no arquivo informado, substituindo o seu conteúdo.
     *
     * @param caminho
     * @param dados
     * @throws IOException
     */
    public static void gravar(final String caminho, final byte[] dados) throws IOException {
        // FileOutputStream truncates an existing file and throws if the parent folder does not
        // exist.
        final OutputStream saida = new FileOutputStream(caminho);
        try {
            saida.write(dados);
        } finally {
            // Closed in finally so the file handle is released even when write fails.
            saida.close();
        }
    }

}
