package br.com.seldetra.comuns.net.util;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

/**
 * Agrupa o nome, os dados, o mime type e o identificador de um arquivo a ser transportado.
 */
public class TransporteDeArquivo {
	
	private String nomeArquivo;
	private InputStream dadosArquivo;
	private String mimeType;
	private String identificadorArquivo;
	
	/**
	 * Constroi um objeto recebendo apenas o nomeArquivo e dadosArquivo, enquanto o mimeType ficará nulo.
	 * 
	 * @param nomeArquivo Um nomeArquivo não nulo.
	 * @param dadosArquivo Um dadosArquivo não nulo.
	 */
	public TransporteDeArquivo(String nomeArquivo, InputStream dadosArquivo) {
		// Chains through the three-argument constructor, leaving both mimeType and
		// identificadorArquivo null.
		this(nomeArquivo, dadosArquivo, null);
	}
	
	/**
	 * Constroi um objeto recebendo nomeArquivo, dadosArquivo e mimeType.
	 * 
	 * @param nomeArquivo Um nomeArquivo não nulo.
	 * @param dadosArquivo Um dadosArquivo não nulo.
	 * @param mimeType Um mimeType.
	 */
	public TransporteDeArquivo(String nomeArquivo, InputStream dadosArquivo, String mimeType) {
		this(nomeArquivo, dadosArquivo, mimeType, null);
	}
	
	/**
	 * Constroi um objeto recebendo nomeArquivo, dadosArquivo, mimeType e o identificadorArquivo.
	 * 
	 * @param nomeArquivo Um nomeArquivo não nulo.
	 * @param dadosArquivo Um dadosArquivo não nulo.
	 * @param mimeType Um mimeType.
	 * @param identificadorArquivo Um identificadorArquivo.
	 */
	public TransporteDeArquivo(String nomeArquivo, InputStream dadosArquivo, String mimeType, String identificadorArquivo) {
		this.nomeArquivo = nomeArquivo;
		// The stream is kept as given, unread and unclosed; closing it stays with whoever supplied
		// or consumes it.
		this.dadosArquivo = dadosArquivo;
		this.mimeType = mimeType;
		this.identificadorArquivo = identificadorArquivo;
	}
	
	/**
	 * Constroi um objeto recebendo apenas o nomeArquivo e dadosArquivo, enquanto o mimeType ficará nulo.
	 * 
	 * @param nomeArquivo Um nomeArquivo não nulo.
	 * @param dados Um array de dadosArquivo não nulo.
	 */
	public TransporteDeArquivo(String nomeArquivo, byte[] dados) {
		// Leaves mimeType and identificadorArquivo null, matching the InputStream constructors.
		this(nomeArquivo, dados, null);
	}
	
	/**
	 * Constroi um objeto recebendo nomeArquivo, dadosArquivo e mimeType.
	 * 
	 * @param nomeArquivo Um nomeArquivo não nulo.
	 * @param dados Um array de dadosArquivo não nulo.
	 * @param mimeType Um mimeType.
	 */
	public TransporteDeArquivo(String nomeArquivo, byte[] dados, String mimeType) {
		this(nomeArquivo, dados, mimeType, null);
	}

	/**
	 * Constroi um objeto recebendo nomeArquivo, dadosArquivo, mimeType e o identificadorArquivo.
	 * 
	 * @param nomeArquivo Um nomeArquivo não nulo.
	 * @param dados Um array de dadosArquivo não nulo.
	 * @param mimeType Um mimeType.
	 * @param identificadorArquivo Um identificadorArquivo.
	 */
	public TransporteDeArquivo(String nomeArquivo, byte[] dados, String mimeType, String identificadorArquivo) {
		this.nomeArquivo = nomeArquivo;
		// The array is wrapped, not copied, so later changes to it show up in the stream; a null
		// array fails here rather than on first read.
		this.dadosArquivo = new ByteArrayInputStream(dados);
		this.mimeType = mimeType;
		this.identificadorArquivo = identificadorArquivo;
	}

	/**
	 * @return {@link TransporteDeArquivo#nomeArquivo}
	 */
	public String getNomeArquivo() {
		return nomeArquivo;
	}

	/**
	 * @param nomeArquivo Um nomeArquivo não nulo.
	 */
	public void setNomeArquivo(String nomeArquivo) {
		this.nomeArquivo = nomeArquivo;
	}

	/**
	 * @return {@link TransporteDeArquivo#dadosArquivo}
	 */
	public InputStream getDadosArquivo() {
		// Every call returns the same stream, so bytes read by one caller are gone for the next;
		// it is never rewound here.
		return dadosArquivo;
	}

	/**
	 * @param dadosArquivo Um {@link TransporteDeArquivo#dadosArquivo} não nulo.
	 */
	public void setDadosArquivo(InputStream dadosArquivo) {
		// The previous stream is dropped without being closed.
		this.dadosArquivo = dadosArquivo;
	}
	
	/**
	 * @param dados Um byte[] não nulo.
	 */
	public void setDadosArquivo(byte[] dados) {
		// Replaces the current stream without closing or reading the old one.
		this.dadosArquivo = new ByteArrayInputStream(dados);
	}

	/**
	 * @return {@link TransporteDeArquivo#mimeType}
	 */
	public String getMimeType() {
		return mimeType;
	}

	/**
	 * @param mimeType Um mimeType.
	 */
	public void setMimeType(String mimeType) {
		this.mimeType = mimeType;
	}

	/**
	 * @return {@link TransporteDeArquivo#identificadorArquivo}
	 */
	public String getIdentificadorArquivo() {
		return identificadorArquivo;
	}

	/**
	 * @param identificadorArquivo Um identificadorArquivo.
	 */
	public void setIdentificadorArquivo(String identificadorArquivo) {
		this.identificadorArquivo = identificadorArquivo;
	}
	
}
