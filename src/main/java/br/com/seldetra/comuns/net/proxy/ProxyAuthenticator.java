/*
 * Gives the JVM fixed proxy credentials when authentication is requested, and answers only proxy
 * challenges.
 */
package br.com.seldetra.comuns.net.proxy;

import java.net.Authenticator;
import java.net.PasswordAuthentication;

public class ProxyAuthenticator extends Authenticator {

    private final String usuario;

    private final String senha;

    /**
     * Construtor para a classe ProxyAuthenticator
     *
     * @param usuario
     * @param senha
     */
    public ProxyAuthenticator(String usuario, String senha) {
        this.usuario = usuario;
        this.senha = senha;
    }

    /* (non-Javadoc)
     * @see java.net.Authenticator#getPasswordAuthentication()
     */
    @Override
    protected PasswordAuthentication getPasswordAuthentication() {
        // Requests from origin servers get null, so these credentials are offered only to proxies.
        if (getRequestorType() != RequestorType.PROXY) {
            return null;
        }
        // A fresh char array is built on each call, and a null senha fails here.
        return new PasswordAuthentication(this.usuario, this.senha.toCharArray());
    }

}
