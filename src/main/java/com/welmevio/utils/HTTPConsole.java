/*
 * Interactive text console that sends HTTP requests to one host and port and prints the replies.
 * run loops forever: it prints a menu, parseCommand reads one line from standard input and maps it
 * to a CMD value, then builds an anonymous Command whose execute prompts for more input through
 * the shared reader and writer and calls one of the request helpers. Each helper opens a fresh
 * HttpURLConnection, writes any body, reads the whole reply into a String and disconnects. main
 * reads the host and port options before starting the loop.
 */
package com.welmevio.utils;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import net.ihg.util.EnumUtil;
import net.ihg.util.FileUtil;
import net.ihg.util.ObjectHelper;
import net.ihg.util.StreamUtil;
import net.ihg.util.StringUtil;

import snaq.util.jclap.CLAParser;
import snaq.util.jclap.OptionException;

public class HTTPConsole {
	
	/**
	 * parseCommand looks up the trimmed input line among these constant names through EnumUtil; a
	 * line that yields no constant is ignored and the menu is shown again.
	 */
	enum CMD { 
		quit,
		get,
		put,
		putfile,
		post,
		delete,
		status;
	}

	/**
	 * Base address holding protocol, host and port with an empty path; each command builds its
	 * request URL from these three parts plus its own path.
	 */
	private URL url;
	private HttpURLConnection conn;
	
	/**
	 * Console reader and writer created in run and handed to every Command, so prompts and replies
	 * from all commands go through the same streams.
	 */
	private BufferedReader clReader;
	private PrintWriter clWriter;

	/**
	 * Only the base URL is built here; no connection is made until a command runs, and a host or
	 * port the URL class rejects surfaces as MalformedURLException.
	 */
	public HTTPConsole(String host, int port) throws MalformedURLException {
		url = new URL("http",host,port,"");
	}
	
	public void run() {
		try {
			
			clReader = new BufferedReader(new InputStreamReader(System.in));
			clWriter = new PrintWriter(new BufferedWriter(new OutputStreamWriter(System.out)));
			// The loop has no exit of its own; only the quit command ends the process, through
			// System.exit. An IOException from parseCommand is outside the inner try, so it
			// reaches the outer catch and ends run.
			while (true) {
				System.out.println("Choose an option:");
				System.out.println("status - See status");
				System.out.println("get - Send GET request");
				System.out.println("put - Send PUT request");
				System.out.println("putfile - Send PUT request as a file");
				System.out.println("post - Send POST request");
				System.out.println("delete - Send DELETE request");
				System.out.println("quit - Exit");
				System.out.print("HTTPConsole>");

				Command cmd = parseCommand();
				if (cmd == null) {
					continue;
				} else {
					try {
						// Request commands return the reply body as a String; print adds no line
						// break, so the menu follows directly after the body.
						System.out.print(cmd.execute());
					} catch (IOException e) {
						e.printStackTrace();
						System.out.print("Error executing: " + cmd);
					}
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private Command parseCommand() throws IOException {
		
		String line = clReader.readLine();

		line = StringUtil.btrim(line);
		
		CMD cmd = EnumUtil.getEnumForString(CMD.class,line);
		
		// An unrecognised word yields null, which run treats as a cue to show the menu again.
		if (cmd == null) {
			return null;
		}
		
		Command c = null;
		if (CMD.quit.equals(cmd)) {
		    c = new Command(cmd,clReader,clWriter){
		        Object execute() throws IOException {
		            System.out.println("Exiting...");
		            // System.exit stops the JVM here, so the return after it is never reached but
		            // is still required by the method signature.
		            System.exit(0);
		            return null;
		        }
		    };
		} else if (CMD.status.equals(cmd)) {
            c = new Command(cmd,clReader,clWriter){
                Object execute() throws IOException {
                    System.out.println("Contacting "+url+"/status");
                    // Always requests the fixed path /status on the base host and port.
                    return readURL(new URL(url.getProtocol(),url.getHost(), url.getPort(), "/status"));
                }
            };
        } else if (CMD.get.equals(cmd)) {
            c = new Command(cmd,clReader,clWriter){
                Object execute() throws IOException {
                    out.print("type relative url: "); out.flush();
                    String r = in.readLine();
                    // A missing leading slash is added, so "items" becomes "/items"; without it
                    // the path would be joined directly after the port in the URL.
                    if (!r.startsWith("/")) {
                        r = "/"+r;
                    }
                    System.out.println("Contacting "+url+r);
                    return readURL(new URL(url.getProtocol(),url.getHost(), url.getPort(), r));
                }
            };
        } else if (CMD.put.equals(cmd)) {
			c = new Command(cmd,clReader,clWriter){
				Object execute() throws IOException {
					out.println("Type relative url and the message:");
					out.flush();
					StringBuffer sb = new StringBuffer();
					String line = null;
					String r = null;
					boolean firstLine = true;
					// Reads until end of input or a line that is exactly EOF. Lines
					// ObjectHelper.isVoid accepts are skipped; the first remaining line is the
					// relative URL and the rest form the body, appended with no separators, so
					// "<a>" and "</a>" become "<a></a>".
					while (true) {
						line = in.readLine();
						if (line == null || line.equals("EOF")) {
							break;
						}
						
						if (ObjectHelper.isVoid(line)) {
							continue;
						}
						if (firstLine) {
							r = line;
							firstLine = false;
							continue;
						}
						sb.append(line);
					}
					// Input that ends before any non-blank line leaves no path; the IOException
					// thrown here is caught and printed by run.
					if (r == null) {
						throw new IOException("No relative url given");
					}
					if (! r.startsWith("/") ) {
					    r = "/"+r;
					}
					System.out.println();
					System.out.println("Contacting "+url+r);
					return putURL(new URL(url.getProtocol(),url.getHost(), url.getPort(), r),sb.toString());
				}
			};
		} else if (CMD.post.equals(cmd)) {
	        c = new Command(cmd,clReader,clWriter){
	            Object execute() throws IOException {
	                out.println("Type relative url and the message:");
	                out.flush();
	                StringBuffer sb = new StringBuffer();
	                String line = null;
	                String r = null;
	                boolean firstLine = true;
	                // Same input rules as put: the first non-blank line is the path, later lines
	                // are joined without line breaks into the body until EOF or end of input.
	                while (true) {
	                    line = in.readLine();
	                    if (line == null || line.equals("EOF")) {
	                        break;
	                    }
	                    
	                    if (ObjectHelper.isVoid(line)) {
	                        continue;
	                    }
	                    if (firstLine) {
	                        r = line;
	                        firstLine = false;
	                        continue;
	                    }
	                    sb.append(line);
	                }
	                if (r == null) {
	                    throw new IOException("No relative url given");
	                }
	                if (! r.startsWith("/") ) {
	                    r = "/"+r;
	                }
	                System.out.println();
	                System.out.println("Contacting "+url+r);
	                return postURL(new URL(url.getProtocol(),url.getHost(), url.getPort(), r),sb.toString());
	            }
	        };
	    } 
		else if (CMD.putfile.equals(cmd)) {
			c = new Command(cmd,clReader,clWriter){
				Object execute() throws IOException {
					out.println("Type relative url and the relative or absolute path of the file:");
					out.flush();
					// Two lines are read in order, the URL path first and then the file path;
					// unlike the other commands, no leading slash is added to the URL path.
					String path = in.readLine();
					String filename = in.readLine();
					System.out.println();
					System.out.println("Contacting "+url+path);
					FileInputStream fileIn = new FileInputStream(filename);
					// The finally closes the file stream whether the upload succeeds or throws.
					try {
						return putURL(new URL(url.getProtocol(),url.getHost(), url.getPort(), path),fileIn);
					} finally {
						fileIn.close();
					}
				}
			};
		} 

		return c;
	}

	private int getOption(String line) {
		try {
			return Integer.parseInt(StringUtil.btrim(line));
		} catch (Exception e) {
			e.printStackTrace();
		}
		return -1;
	}

	/**
	 * Base of each console action: it holds the chosen CMD and the shared console streams and
	 * offers helpers that each perform one HTTP request and return the reply body as a String.
	 * Subclasses only implement execute.
	 */
	abstract static private class Command {

		CMD command;

		Map ctx = new HashMap();

		protected BufferedReader in;

		protected PrintWriter out;

		public Command(CMD command, BufferedReader in, PrintWriter out) {
			this.command = command;
			this.in = in;
			this.out = out;
		}

		abstract Object execute() throws IOException;
		
		/**
		 * No request method is set, so HttpURLConnection sends a GET; getInputStream throws an
		 * IOException for error statuses. The local in shadows the console reader field inside
		 * these helpers.
		 */
		protected Object readURL(URL url) throws IOException {
			HttpURLConnection conn = (HttpURLConnection)url.openConnection();
			InputStream in = null;
			try {
				in = conn.getInputStream();
				return FileUtil.inputStreamToString(in);
			} finally {
				// Closing the reply stream and then disconnecting runs on both success and
				// failure, so each call releases its connection.
				if (in != null) { 
					in.close();
				}
				if (conn != null) {
					conn.disconnect();
				}
			}
		}
		
		protected Object putURL(URL url,String content) throws IOException {
			HttpURLConnection conn = (HttpURLConnection)url.openConnection();
			conn.setRequestMethod("PUT");
			// setDoOutput must be set before getOutputStream is called; the body is always
			// labelled application/xml whatever its content.
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type","application/xml");
			InputStream in = null;
			try {
				StringUtil.toOutputStream(content,conn.getOutputStream());
				// The body is written first; getHeaderFields then completes the request and the
				// response headers are printed before the body is read.
				System.out.println("Headers received: "+conn.getHeaderFields());
				in = conn.getInputStream();
				return FileUtil.inputStreamToString(in);
			} finally {
				if (in != null) { 
					in.close();
				}
				if (conn != null) {
					conn.disconnect();
				}
			}
		}
		
		/**
		 * Same sequence as the String form of putURL, but with the POST method.
		 */
		protected Object postURL(URL url,String content) throws IOException {
            HttpURLConnection conn = (HttpURLConnection)url.openConnection();
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type","application/xml");
            InputStream in = null;
            try {
                StringUtil.toOutputStream(content,conn.getOutputStream());
                System.out.println("Headers received: "+conn.getHeaderFields());
                in = conn.getInputStream();
                return FileUtil.inputStreamToString(in);
            } finally {
                if (in != null) { 
                    in.close();
                }
                if (conn != null) {
                    conn.disconnect();
                }
            }
        }
		
		protected Object putURL(URL url,InputStream input) throws IOException {
			// Unbuffered streams are wrapped so copyStream reads the file in blocks; unlike the
			// String variant, no Content-Type is set for file uploads.
			if (! (input instanceof BufferedInputStream)) {
				input = new BufferedInputStream(input);
			}

			HttpURLConnection conn = (HttpURLConnection)url.openConnection();
			conn.setRequestMethod("PUT");
			conn.setDoOutput(true);

			InputStream in = null;
			try {
				StreamUtil.copyStream(input, conn.getOutputStream());
				in = conn.getInputStream();
				return FileUtil.inputStreamToString(in);
			} finally {
				if (in != null) { 
					in.close();
				}
				if (conn != null) {
					conn.disconnect();
				}
			}
		}
	}
	
	public static void main(String[] args) throws Exception {
		CLAParser parser = new CLAParser();
		parser.addStringOption("h","host","IP or hostname",true,false);
		parser.addIntegerOption("p","port","Port",false,false);
		String host; int port;
		// If option parsing fails, usage is printed and main returns without starting the console;
		// without a p option the port is 3161.
		try {
			parser.parse(args);
			host = parser.getStringOptionValue("h",null);
			port = parser.getIntegerOptionValue("p",3161);
		} catch (OptionException e) {
			parser.printUsage(System.out, true);
			return;
		}
		
		try {
			HTTPConsole app = new HTTPConsole(host,port);
			app.run();
		} catch (Exception e) {
			e.printStackTrace();			
		}
	}
}
