/*
 * Starts a small HTTP server on port 8080 that prints each request body to standard output and
 * answers with a fixed short text. The builder sets backlog, NIO buffer size and address reuse
 * before createServer; handlers are registered per path, then a global handler supplies the raw
 * bytes sent when handling fails. execute starts the server and main then sleeps 50000
 * milliseconds.
 */
package com.welmevio.utils;

import com.welmevio.httpd.AsyncNIOServer;

public class HTTPEASServer {

	public static void main(String[] args) {
		try {

			AsyncNIOServer app =  new AsyncNIOServer.Builder(8080).backlog(32).nioBuffSize(1024).reuseAddr(true).createServer();

			// each path gets its own call handler
			app.registerCallHandler("/",
									t -> {
										// The root handler replies with the four bytes of "Hola",
										// and that byte count is also given as Content-Length.
										System.out.println("BODY: "+t.getRequest().getMessageBody());
										byte[] bb = "Hola".getBytes();
										try {
											t.getResponse().getOutputStream().write(bb);
											t.getResponse().getOutputStream().close();
											t.getResponse().addHeader("Content-Length",bb.length);
										}catch (Exception e) {
											e.printStackTrace();
										}
									});
			
			// Each alarm path logs the request body and replies with the four bytes of "true",
			// using the same write, close and header steps as the root handler.
			app.registerCallHandler("/alarms/30303035303130345bb88dcf",
					t -> {
						System.out.println("BODY: "+t.getRequest().getMessageBody());
						byte[] bb = "true".getBytes();
						try {
							t.getResponse().getOutputStream().write(bb);
							t.getResponse().getOutputStream().close();
							t.getResponse().addHeader("Content-Length",bb.length);
						}catch (Exception e) {
							e.printStackTrace();
						}
					});
			
			app.registerCallHandler("/alarms/3030303530313034f1acfe75",
					t -> {
						System.out.println("BODY: "+t.getRequest().getMessageBody());
						byte[] bb = "true".getBytes();
						try {
							t.getResponse().getOutputStream().write(bb);
							t.getResponse().getOutputStream().close();
							t.getResponse().addHeader("Content-Length",bb.length);
						}catch (Exception e) {
							e.printStackTrace();
						}
					});
			
			app.registerCallHandler("/alarms/000000000000000000000001",
					t -> {
						System.out.println("BODY: "+t.getRequest().getMessageBody());
						byte[] bb = "true".getBytes();
						try {
							t.getResponse().getOutputStream().write(bb);
							t.getResponse().getOutputStream().close();
							t.getResponse().addHeader("Content-Length",bb.length);
						}catch (Exception e) {
							e.printStackTrace();
						}
					});
			
			// global handler that builds the error response
			app.registerGlobalHandler(new AsyncNIOServer.HttpGlobalHandler() {

				@Override
				public byte[] handleError(Exception e) {
					// The status line, headers and body are joined with CRLF; the empty element
					// yields the blank line that ends the headers, and Content-Length 5 matches
					// the five bytes of "ERROR".
					String CRLF = "\r\n";
					//Write response
					String[] res = {"HTTP/1.0 500 Internal Server Error", 
									"Connection: keep-alive",
									"Content-Type: text/plain",
									"Content-Length: 5",
									"",
									"ERROR"};
					
					byte[] response = String.join(CRLF, res).getBytes();
					
					return response;
				}
				
			});
			
			app.execute();
			
			// keep the process alive while the server runs
			Thread.sleep(50000);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
