/*
 * Serves HTTP on a background thread started at construction, listening on port 8080 unless
 * setPort changes it. Each accepted socket is fully answered on that same thread before the next
 * accept. A request is read, shown to the listener through onTextMessage and passed to onRequest.
 * The reply is built from the three response fields, which start as a 404 for each request and
 * which the listener replaces through the setters during onRequest. setPort and the listening
 * thread share serverSocket under a lock on the server object.
 */
package cz.calnora.eet.babisjevul;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.util.Enumeration;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class HttpServer
{
	public interface ServerListener
	{
		void onTextMessage(int type, String msg);
		void onRequest(HttpServer server, String a_method, String a_path, String a_text);
	}
	
	private ServerListener listener;
	private int socketServerPort = 8080;
	private ServerSocket serverSocket;
	
	/**
	 * Response state written by the setters during onRequest and read right after it by the reply
	 * code.
	 */
	private int httpResponseCode;
	private String httpResponseText;
	private String httpResponseData;
	
	public HttpServer(ServerListener a_listener)
	{
		listener = a_listener;

		Thread socketServerThread = new Thread(new SocketServerThread());
		socketServerThread.start();
	}

	public void close()
	{
		if (serverSocket != null)
		{
			try {serverSocket.close();}
			catch (IOException a_e) {a_e.printStackTrace();}
		}
	}
	
	public String getIpAddress()
	{
		// Concatenates every site-local address with no separator between them; on SocketException
		// the error text is appended.
		String ip = "";
		
		try
		{
			Enumeration<NetworkInterface> enumNetworkInterfaces = NetworkInterface.getNetworkInterfaces();

			while (enumNetworkInterfaces.hasMoreElements())
			{
				NetworkInterface networkInterface = enumNetworkInterfaces
				.nextElement();
				Enumeration<InetAddress> enumInetAddress = networkInterface
				.getInetAddresses();

				while (enumInetAddress.hasMoreElements())
				{
					InetAddress inetAddress = enumInetAddress.nextElement();

					if (inetAddress.isSiteLocalAddress())
					{
						ip += inetAddress.getHostAddress();
					}
				}
			}
		}
		catch (SocketException e)
		{
			e.printStackTrace();
			ip += "Error: " + e.toString() + "\n";
		}

		return ip;
	}

	public int getPort()
	{
		return socketServerPort;
	}

	public void setHttpResponseCode(int httpResponseCode)
	{
		this.httpResponseCode = httpResponseCode;
	}
	
	public void setHttpResponseData(String httpResponseData)
	{
		this.httpResponseData = httpResponseData;
	}
	
	public void setHttpResponseText(String httpResponseText)
	{
		this.httpResponseText = httpResponseText;
	}
	
	/**
	 * Restarts only when a socket is already open on another port. Before the first socket exists,
	 * the port is just stored and used by the listening thread if it has not bound yet.
	 */
	public synchronized void setPort(int port)
	{
		socketServerPort = port;
		if (serverSocket != null && !serverSocket.isClosed() && serverSocket.getLocalPort() != port)
		{
			close();
			new SocketServerThread().start();
		}
	}

	private class SocketServerReplyThread extends Thread
	{
		private Socket hostThreadSocket;

		/** Header length plus Content-Length, or 0 while the header is not complete or has no Content-Length. */
		private int requestLength(byte[] buffer, int size) throws IOException
		{
			// ISO-8859-1 maps each byte to one char, so indexes equal byte offsets. A blank line
			// at index 96 with Content-Length 50 gives 96 + 4 + 50 = 150 bytes.
			String spec = new String(buffer, 0, size, "ISO-8859-1");
			int headerEnd = spec.indexOf("\r\n\r\n");
			// The leading \r\n keeps the match inside header lines and off the request line.
			Matcher contentLength = Pattern.compile("(?i)\r\nContent-Length: *(\\d+)").matcher(headerEnd > 0 ? spec.substring(0, headerEnd) : "");
			return contentLength.find() ? headerEnd + 4 + Integer.parseInt(contentLength.group(1)) : 0;
		}

		SocketServerReplyThread(Socket a_socket)
		{
			hostThreadSocket = a_socket;
		}

		@Override
		public void run()
		{
			try
			{
				String method, path, txt;
				String realInHeader = "";
				String realInData = "";
				String requestData = "";
				byte[] inBuffer = new byte[10240];
				
				int specSize = hostThreadSocket.getInputStream().read(inBuffer);
				// the body may come after the header in a later read: read on until Content-Length bytes are in
				while (specSize > 0 && specSize < Math.min(requestLength(inBuffer, specSize), inBuffer.length))
				{
					// Each read appends after the bytes already held, capped at the 10240-byte
					// buffer; end of stream stops the loop.
					int more = hostThreadSocket.getInputStream().read(inBuffer, specSize, inBuffer.length - specSize);
					if (more < 0) break;
					specSize += more;
				}
				
				method = path = "???"; 
				// A first read of 0 bytes or end of stream sends nothing, and the socket is still
				// closed in finally.
				if (specSize > 0)
				{
					// Decoded as UTF-8 for display and parsing, unlike the byte-counting pass
					// above.
					String spec = new String(inBuffer, 0, specSize, "UTF-8");
					int headerEnd = spec.indexOf("\r\n\r\n");
					
					if (headerEnd > 0)
					{
						realInHeader = spec.substring(0, headerEnd + 4);
						realInData = spec.substring(headerEnd + 4);
					}
					else
					{
						realInHeader = spec;
					}
					
					listener.onTextMessage(0xffC0C0FF, realInHeader);
					listener.onTextMessage(0xffE0C0FF, realInData + "\n\n");
					
					try
					{
						// Method and path are the first and second space-separated tokens of the
						// whole request.
						String requestMethod = spec.split(" ")[0];
						path = spec.split(" ")[1];
						method = requestMethod;
						requestData = realInData;
					}
					catch (Exception a_e)
					{
						// without a path in the request line, method and path stay "???" and no data is passed on
					}
					
					// Reset before each onRequest, so a listener that calls no setter produces
					// this 404 page.
					httpResponseCode = 404;
					httpResponseText = "Not Found";
					httpResponseData = "<!DOCTYPE html><title>404 Not Found</title>";

					listener.onRequest(HttpServer.this, method, path, requestData);
					
					// Content-Length counts the body's UTF-8 bytes to match the UTF-8 PrintStream
					// below; counting chars would be too small for non-ASCII data.
					txt = "HTTP/1.1 " + httpResponseCode + " " + httpResponseText + "\r\n" +
							"Host: cashregister.example\r\n" +
							"Server: eKasa/0.0.1 (Android)\r\n" +
							"Connection: Closed\r\n" +
							"Content-Type: application/xml; charset=utf-8\r\n" +
							"Content-Length: " + httpResponseData.getBytes("UTF-8").length + "\r\n\r\n";
						
					listener.onTextMessage(0xffC0C0C0, txt);
					listener.onTextMessage(0xffe0e0e0, httpResponseData + "\n\n\n");
					
					OutputStream outputStream = hostThreadSocket.getOutputStream();
					PrintStream out = new PrintStream(outputStream, false, "UTF-8");

					out.print(txt);
					out.print(httpResponseData);
					out.close();
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
				listener.onTextMessage(0xfff44336, e.toString() + "\n");
			}
			finally
			{
				try {hostThreadSocket.close();}
				catch (IOException a_e) {a_e.printStackTrace();}
			}
		}
	}

	private class SocketServerThread extends Thread
	{
		@Override
		public void run()
		{
			try
			{
				synchronized (HttpServer.this)
				{
					// Created under the server lock, so setPort sees either no socket or a bound
					// one.
					serverSocket = new ServerSocket(socketServerPort);
				}

				// Loops until accept throws, for example after close() closes serverSocket.
				while (true)
				{
					Socket socket = serverSocket.accept();

					String txt = socket.getInetAddress() + ":" + socket.getPort() + "\n\n";
					
					listener.onTextMessage(0xffffffff, txt);

					// run() is called directly, so the reply finishes on this thread before the
					// next accept.
					new SocketServerReplyThread(socket).run();
				}
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}
	}
}
