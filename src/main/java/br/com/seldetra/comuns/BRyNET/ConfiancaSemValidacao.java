package br.com.seldetra.comuns.BRyNET;

import java.security.cert.X509Certificate;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLSession;
import javax.net.ssl.X509TrustManager;

/**
 * Verificador de nome de servidor e gerenciador de confiança que aceitam qualquer nome e qualquer
 * certificado (validação SSL ignorada).
 */
public class ConfiancaSemValidacao implements HostnameVerifier, X509TrustManager {

    @Override
    public boolean verify(final String servidor, final SSLSession sessao) {
        // Every host name is accepted, whatever names the certificate carries.
        return true;
    }

    @Override
    public void checkClientTrusted(final X509Certificate[] cadeia, final String tipoAutenticacao) {
        // Aceita qualquer certificado
    }

    @Override
    public void checkServerTrusted(final X509Certificate[] cadeia, final String tipoAutenticacao) {
        // Aceita qualquer certificado
    }

    @Override
    public X509Certificate[] getAcceptedIssuers() {
        // Empty and never null: no issuer is listed as accepted.
        return new X509Certificate[0];
    }

}
