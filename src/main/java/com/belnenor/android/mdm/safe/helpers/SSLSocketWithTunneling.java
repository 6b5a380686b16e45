package com.belnenor.android.mdm.safe.helpers;

import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;

import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * Opens an SSL connection to a server through an HTTP proxy: a plain TCP connection to the proxy
 * is turned into a tunnel with "CONNECT host:port", and an SSLSocket is layered over it. The
 * handshake is left to the caller.
 */
public class SSLSocketWithTunneling {

	private static final int CONNECT_TIMEOUT_MS = 60000;
	private static final int MAX_HEADER_LINE = 8192;

	public SSLSocketWithTunneling() {
	}

	/**
	 * @param proxyHost proxy host name
	 * @param proxyPort proxy port as text (as in the http.proxyPort system property)
	 * @param host server host name
	 * @param port server port
	 * @return an SSLSocket over the tunnel, not yet handshaken
	 * @throws IOException if the proxy can't be reached or refuses the CONNECT (status other than 200)
	 */
	public SSLSocket connectToServer(String proxyHost, String proxyPort, String host, int port) throws IOException {
		int pPort;
		try {
			// Trimmed because the text may come with spaces. A null or non-numeric port becomes an
			// IOException before any socket is created.
			pPort = Integer.parseInt(proxyPort.trim());
		} catch (Exception e) {
			throw new IOException("invalid proxy port: " + proxyPort);
		}

		Socket tunnel = new Socket();
		try {
			tunnel.connect(new InetSocketAddress(proxyHost, pPort), CONNECT_TIMEOUT_MS);
			// Bounds the wait for the proxy's answer. The timeout stays on the tunnel socket that
			// the SSLSocket reads through.
			tunnel.setSoTimeout(CONNECT_TIMEOUT_MS);
			doTunnelHandshake(tunnel, host, port);

			SSLSocketFactory factory = (SSLSocketFactory) SSLSocketFactory.getDefault();
			// host and port name the server, not the proxy. autoClose true means closing the
			// SSLSocket also closes the tunnel.
			return (SSLSocket) factory.createSocket(tunnel, host, port, true);
		} catch (IOException e) {
			// Any failure after the socket exists closes it before rethrowing, so a refused
			// CONNECT doesn't leave the proxy connection open.
			try {
				tunnel.close();
			} catch (IOException ignore) {
			}
			throw e;
		}
	}

	private void doTunnelHandshake(Socket tunnel, String host, int port) throws IOException {
		OutputStream out = tunnel.getOutputStream();
		String request = "CONNECT " + host + ":" + port + " HTTP/1.1\r\n"
				+ "Host: " + host + ":" + port + "\r\n"
				+ "Proxy-Connection: Keep-Alive\r\n"
				+ "\r\n";
		out.write(request.getBytes("US-ASCII"));
		out.flush();

		// read byte by byte, so that nothing after the proxy's header is taken from the stream
		InputStream in = tunnel.getInputStream();
		String statusLine = readLine(in);
		if (statusLine == null) {
			throw new IOException("proxy closed the connection");
		}
		Log.d("BelneNor: SSLSocketWithTunneling", "proxy answered: " + statusLine);

		String[] parts = statusLine.split(" ");
		// Only status 200 is accepted. For example, "HTTP/1.1 407 Proxy Authentication Required"
		// fails here with the whole line in the message.
		if (parts.length < 2 || !parts[0].startsWith("HTTP/") || !parts[1].equals("200")) {
			throw new IOException("unable to tunnel through proxy, proxy returns \"" + statusLine + "\"");
		}

		// skip the headers up to the blank line
		String line;
		// All header lines must be consumed up to the blank line, so the TLS handshake starts
		// exactly at the first tunnelled byte.
		do {
			line = readLine(in);
			if (line == null) {
				throw new IOException("proxy closed the connection");
			}
		} while (line.length() > 0);
	}

	/** Reads one line ending in LF (CR removed); null at the end of the stream before any byte. */
	private String readLine(InputStream in) throws IOException {
		StringBuilder sb = new StringBuilder();
		int c;
		boolean any = false;
		while ((c = in.read()) != -1) {
			any = true;
			if (c == '\n') {
				break;
			}
			if (c != '\r') {
				// Caps each line, counted without CR, so a proxy that never sends LF can't grow
				// the buffer without end.
				if (sb.length() >= MAX_HEADER_LINE) {
					throw new IOException("proxy header line too long");
				}
				sb.append((char) c);
			}
		}
		// A last line without LF is still returned. Only a stream that ends before any byte gives
		// null.
		if (!any) {
			return null;
		}
		return sb.toString();
	}
}
