// Stub: stands in for the back-end web application (mainserver of core.properties), on the port of mainserver.
// GET answers with the file of that path under the folder given on the command line, and 404 where there is none.
// POST answers with the request headers it received, "Name: value" a line each, and then the body it received.
// A plain socket server, one request a connection: like common web servers it takes "//index.html" as
// "/index.html", which the client asks for when the URI goes on after reqresp.php with a path.

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;

import com.pelvetia.imb.client.CoreProperties;

public class WebApp {

	static String readLine(InputStream in) throws Exception {
		StringBuilder line = new StringBuilder();
		for (int c = in.read(); c != '\n' && c != -1; c = in.read())
			if (c != '\r')
				line.append((char) c);
		return line.toString();
	}

	public static void main(String args[]) throws Exception {

		URI mainserver = new URI(new CoreProperties().mainserver);

		try (ServerSocket server = new ServerSocket(mainserver.getPort(), 50, InetAddress.getByName(mainserver.getHost()))) {

			System.out.println("Web app serving " + args[0] + " on " + mainserver);

			while (true) {

				try (Socket socket = server.accept()) {

					InputStream in = socket.getInputStream();
					String[] requestLine = readLine(in).split(" ");
					ByteArrayOutputStream answer = new ByteArrayOutputStream();
					String status = "200 OK";
					int contentLength = 0;

					for (String header = readLine(in); !header.isEmpty(); header = readLine(in)) {
						answer.writeBytes((header + "\n").getBytes());
						// Only a Content-Length body is read, so a chunked POST body, which
						// HTTP/1.1 servers accept, comes back empty here.
						if (header.toLowerCase().startsWith("content-length:"))
							contentLength = Integer.parseInt(header.substring(15).trim());
					}

					if (requestLine[0].equals("POST")) {

						answer.writeBytes(in.readNBytes(contentLength));

					} else {

						answer.reset();
						// The path is not percent-decoded, so %20 stays three characters in the
						// file name, whereas web servers decode it.
						Path file = Path.of(args[0], requestLine[1].split("\\?")[0]);

						if (Files.isRegularFile(file))
							answer.writeBytes(Files.readAllBytes(file));
						else
							status = "404 Not Found";

					}

					socket.getOutputStream().write(("HTTP/1.1 " + status + "\r\nContent-Length: " + answer.size() + "\r\nConnection: close\r\n\r\n").getBytes());
					answer.writeTo(socket.getOutputStream());

				} catch (Exception exp) {
					exp.printStackTrace();
				}

			}

		}

	}

}
