package br.com.seldetra.comuns.BRyNET;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLSession;

/**
 * Verificador de nome de servidor que aceita qualquer nome (validação SSL ignorada).
 */
public class d implements HostnameVerifier {

    @Override
    public boolean verify(final String servidor, final SSLSession sessao) {
        return true;
    }

}
