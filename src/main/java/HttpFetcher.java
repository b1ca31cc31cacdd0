/**
 * Performs one HTTP GET at a time on a background thread and stores the response body as text in
 * result. fetch waits until the previous request has finished, builds the URL and starts a worker
 * thread that executes run. run checks the cancelled flag between steps and sets failed on a
 * non-200 status or an exception. Callers poll busy and failed, call close to cancel, and call
 * reset to also drop the last result.
 */
public final class HttpFetcher implements Runnable {

	private String url;

	private javax.microedition.io.HttpConnection connection = null;
	private java.io.InputStream inputStream = null;
	private java.io.OutputStream outputStream = null;

	public String result;
	public boolean busy = false;
	private boolean cancelled = false;
	private Thread worker = null;
	public boolean failed = false;

	public static String userAgent = null;
	public static String acceptLanguage = null;
	public static String baseUrl = null;
	public static String authToken = null;
	public static String appKey = null;
	public static String locale = null;

	public final void close() {
		// Setting cancelled first makes run stop at its next check; the input stream is closed
		// under the connection's lock, the same lock run holds while opening it.
		cancelled = true;
		if (connection != null) {
			try {
				synchronized (connection) {
					inputStream.close();
				}
			} catch (Exception e) {
			}
			try {
				synchronized (connection) {
					connection.close();
				}
			} catch (Exception e) {
			}
		}

		inputStream = null;
		connection = null;
		busy = false;

		GameBase.yieldFrame();
	}

	public final void reset() {
		close();
		result = null;
	}

	public final void fetch(String fetchUrl, String param) {
		GameBase.yieldFrame();

		// Polls every 50 ms until the previous request clears busy.
		while (busy) {
			try {
				synchronized (this) {
					wait(50);
				}
			} catch (Exception e) {
			}
		}

		// busy is cleared before run's finally block calls close, so joining keeps the old thread
		// from closing this new request's connection.
		if (this.worker != null) {
			try {
				this.worker.join();
			} catch (Exception e) {
			}
		}

		busy = true;
		cancelled = false;
		url = fetchUrl;
		url = new StringBuffer().append(url).append("?b=").append(param).toString();
		url = new StringBuffer().append(url).append("&v=").append(1).toString();

		this.failed = false;
		this.worker = new Thread(this);
		this.worker.start();
	}

	public final void run() {
		if (url == null) {
			close();
			failed = true;
			busy = false;
			cancelled = false;
			return;
		}

		try {
			failed = false;

			if (cancelled) {
				busy = false;

				return;
			}

			connection = (javax.microedition.io.HttpConnection) javax.microedition.io.Connector.open(url, javax.microedition.io.Connector.READ_WRITE);

			if (cancelled) {
				busy = false;

				return;
			}

			connection.setRequestMethod("GET");
			connection.setRequestProperty("Connection", "close");

			if (userAgent != null) {
			    connection.setRequestProperty("User-Agent", userAgent);
			}

			if (cancelled) {
				busy = false;

				return;
			}

			// Any status other than 200, including a redirect, counts as a failure.
			if (connection.getResponseCode() != 200) {
				close();
				failed = true;
				busy = false;
				cancelled = false;

				return;
			}

			if (cancelled) {
				busy = false;

				return;
			}

			synchronized (connection) {
				inputStream = connection.openInputStream();
			}

			Thread.yield();

			if (cancelled) {
				busy = false;

				return;
			}

			java.io.ByteArrayOutputStream stream = new java.io.ByteArrayOutputStream();
			byte[] buffer = new byte[16];

			int read = 0;

			// Reads in 16-byte chunks and checks cancelled around each blocking read, so a close
			// from another thread ends the loop.
			do {
				if (cancelled) {
					busy = false;

					return;
				}

				read = inputStream.read(buffer, 0, 16);

				if (cancelled) {
					busy = false;

					return;
				}

				if (read == -1) break;

				stream.write(buffer, 0, read);
			} while (true);

			if (cancelled) {
				busy = false;

				return;
			}

			result = stream.toString();
		} catch (Exception e) {
			failed = true;
			busy = false;

			return;
		} finally {
			// This also runs after every early return, so the connection is released and busy ends
			// false.
			close();

			GameBase.yieldFrame();

			busy = false;
		}
	}
}
