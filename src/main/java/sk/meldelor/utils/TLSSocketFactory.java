/*
 * Wraps the platform's default TLS socket factory and limits the sockets it creates to TLS 1.1 and
 * 1.2, while the cipher suites and socket creation themselves are delegated unchanged. Each
 * createSocket overload passes its result through enableTLS, so every overload applies the same
 * protocol list.
 */
package sk.meldelor.utils;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * Tovaren na SSL sokety so zapnutym TLS 1.1 a 1.2 (starsie Androidy ich maju vypnute).
 */
public class TLSSocketFactory extends SSLSocketFactory {
	private SSLSocketFactory factory;

	public TLSSocketFactory() throws KeyManagementException, NoSuchAlgorithmException {
		SSLContext context = SSLContext.getInstance("TLS");
		// Null key managers, trust managers and random source make the context use the platform
		// defaults, so certificate checks stay those of the system.
		context.init(null, null, null);
		factory = context.getSocketFactory();
	}

	@Override
	public String[] getDefaultCipherSuites() {
		return factory.getDefaultCipherSuites();
	}

	@Override
	public String[] getSupportedCipherSuites() {
		return factory.getSupportedCipherSuites();
	}

	@Override
	public Socket createSocket() throws IOException {
		// The unconnected socket gets its protocols before it connects, which is when the
		// handshake uses them.
		return enableTLS(factory.createSocket());
	}

	@Override
	public Socket createSocket(Socket s, String host, int port, boolean autoClose) throws IOException {
		return enableTLS(factory.createSocket(s, host, port, autoClose));
	}

	@Override
	public Socket createSocket(String host, int port) throws IOException {
		return enableTLS(factory.createSocket(host, port));
	}

	@Override
	public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException {
		return enableTLS(factory.createSocket(host, port, localHost, localPort));
	}

	@Override
	public Socket createSocket(InetAddress host, int port) throws IOException {
		return enableTLS(factory.createSocket(host, port));
	}

	@Override
	public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
		return enableTLS(factory.createSocket(address, port, localAddress, localPort));
	}

	/**
	 * Only SSLSocket instances are changed. setEnabledProtocols replaces the whole list, so TLS
	 * 1.0 and any protocol not named here are switched off. The call throws
	 * IllegalArgumentException if the platform supports either name not at all.
	 */
	private Socket enableTLS(Socket socket) {
		if (socket instanceof SSLSocket)
			((SSLSocket) socket).setEnabledProtocols(new String[] {"TLSv1.1", "TLSv1.2"});
		return socket;
	}
}
