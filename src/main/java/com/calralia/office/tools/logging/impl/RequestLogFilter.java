/*
 * Reads the whole request body into memory before the chain runs, then hands the chain a request
 * that replays those bytes and a response that copies every byte it writes into an in-memory
 * buffer as well as to the client. The method, URI and request body are logged before the chain,
 * and the status and captured response body after it. Both bodies are decoded as UTF-8 whatever
 * encoding the request or response declares.
 */
package com.calralia.office.tools.logging.impl;

import com.calralia.office.tools.logging.LogFactory;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.BufferedReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletInputStream;
import javax.servlet.ServletOutputStream;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;

import org.apache.commons.io.IOUtils;
import org.apache.commons.logging.Log;

/**
 * Servlet filter that logs each HTTP request and its response: method, URI, status and both
 * bodies (taken as UTF-8 text).
 */
public class RequestLogFilter implements Filter {

	private static final Log LOG = LogFactory.getJclLog(RequestLogFilter.class);

	@Override
	public void init(FilterConfig aConfig) throws ServletException {
	}

	@Override
	public void destroy() {
	}

	@Override
	public void doFilter(ServletRequest aRequest, ServletResponse aResponse, FilterChain aChain) throws IOException, ServletException {
		final HttpServletRequest aHttpRequest = (HttpServletRequest) aRequest;
		// This drains the container's input stream, so the chain can only see the body through the
		// wrapper below; the whole body sits in memory for the length of the request.
		final byte[] lRequestBody = IOUtils.toByteArray(aHttpRequest.getInputStream());
		final ByteArrayOutputStream aResponseBody = new ByteArrayOutputStream();
		final HttpServletResponse aHttpResponse = (HttpServletResponse) aResponse;

		final HttpServletRequestWrapper aRequestCopy = new HttpServletRequestWrapper(aHttpRequest) {
			// One stream backs every getInputStream call, so bytes consumed through one returned
			// stream or reader are gone for the next; read gives -1 once all bytes are used.
			final ByteArrayInputStream aIn = new ByteArrayInputStream(lRequestBody);
			@Override
			public ServletInputStream getInputStream() {
				return new ServletInputStream() {
					@Override
					public int read() {
						return aIn.read();
					}
				};
			}
			@Override
			public BufferedReader getReader() {
				return new BufferedReader(new InputStreamReader(getInputStream(), StandardCharsets.UTF_8));
			}
		};
		final HttpServletResponseWrapper aResponseCopy = new HttpServletResponseWrapper(aHttpResponse) {
			ServletOutputStream aOut = null;
			@Override
			public ServletOutputStream getOutputStream() throws IOException {
				// The tee is made on first use and then reused, so bytes from every caller go into
				// the buffer in the order they were written.
				if (aOut == null) {
					final ServletOutputStream aTarget = super.getOutputStream();
					aOut = new ServletOutputStream() {
						@Override
						public void write(int nByte) throws IOException {
							// Each byte goes first to the buffer, then to the client; writing "ok"
							// adds two bytes to each.
							aResponseBody.write(nByte);
							aTarget.write(nByte);
						}
					};
				}
				return aOut;
			}
			@Override
			public PrintWriter getWriter() throws IOException {
				// Each call builds a new writer over the same tee; autoflush only acts on println,
				// so text from a writer that is never flushed does not reach the tee.
				return new PrintWriter(new OutputStreamWriter(getOutputStream(), StandardCharsets.UTF_8), true);
			}
		};

		LOG.info("request : " + aHttpRequest.getMethod() + " " + aHttpRequest.getRequestURI() + " body:'" + new String(lRequestBody, StandardCharsets.UTF_8) + "'");
		aChain.doFilter(aRequestCopy, aResponseCopy);
		// The status is read after the chain returns; if the chain throws, this line is never
		// reached and the response is not logged.
		LOG.info("response : " + aHttpResponse.getStatus() + " for " + aHttpRequest.getMethod() + " " + aHttpRequest.getRequestURI() + " body:'" + aResponseBody.toString(StandardCharsets.UTF_8) + "'");
	}
}
