/*
 * Writes the standard Base64 text of the first tamanho bytes of dados to the given stream.
 */
package br.com.seldetra.comuns.BRyNET;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Base64;

/**
 * Codificador base 64 padrão (RFC 4648), sobre {@link Base64}.
 */
public class CodificadorBase64Padrao implements CodificadorBase64 {

    @Override
    public void codificar(final byte[] dados, final int tamanho, final OutputStream saida) throws IOException {
        // Arrays.copyOf pads with zero bytes when tamanho exceeds dados.length.
        saida.write(Base64.getEncoder().encode(Arrays.copyOf(dados, tamanho)));
    }

}
