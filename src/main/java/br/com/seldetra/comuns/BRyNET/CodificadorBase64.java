package br.com.seldetra.comuns.BRyNET;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Codificador base 64.
 */
public interface CodificadorBase64 {

    /**
     * Escreve no stream de saída o texto base 64 dos primeiros bytes informados.
     *
     * @param dados
     * @param tamanho quantidade de bytes de dados a codificar
     * @param saida
     * @throws IOException
     */
    void codificar(byte[] dados, int tamanho, OutputStream saida) throws IOException;

}
