/*
 * Tells a remote service when a widget design is added, swapped for another or removed, without
 * blocking the caller. Each notify method queues a task on one shared single-thread executor that
 * getExecutor creates on first use, so requests go out one at a time in call order. A task builds
 * the URL from a path prefix and the design names, connects, reads the response code and
 * disconnects. Any exception, including a network failure, is caught and dropped, so the caller
 * never learns the outcome.
 */
package app.norlario;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import snapshot.report.ServerUrls;

public abstract class WidgetPingSender
{
	private static Executor executor;

	public static Executor getExecutor()
	{
		if(executor == null) {
			executor = Executors.newSingleThreadExecutor(new ThreadFactory()
			{
				@Override
				public Thread newThread(Runnable r)
				{
					return new Thread(r, "bs_wsn");
				}
			});
		}

		return executor;
	}

	public static void notifyWidgetAdded(final BatteryConfig design)
	{
		getExecutor().execute(new Runnable()
		{
			@Override
			public void run()
			{
				try {
					HttpURLConnection connection = (HttpURLConnection) ServerUrls.url("http", "widgets.service.example",
					                                                                     "/aw/" + design.getName()).openConnection();
					connection.connect();
					// Reading the response code makes the connection send the request and wait for
					// the reply; the code itself is discarded.
					connection.getResponseCode();
					connection.disconnect();
				}
				catch(Exception ignore) {
				}
			}
		});
	}

	public static void notifyDesignChanged(final BatteryConfig idle, final BatteryConfig charging)
	{
		getExecutor().execute(new Runnable()
		{
			@Override
			public void run()
			{
				try {
					HttpURLConnection connection = (HttpURLConnection) ServerUrls.url("http", "widgets.service.example",
					                                                                     "/cw/" + idle.getName() + "/" + charging.getName()).openConnection();
					connection.connect();
					connection.getResponseCode();
					connection.disconnect();
				}
				catch(Exception ignore) {
				}
			}
		});
	}

	public static void notifyWidgetRemoved(final BatteryConfig design)
	{
		getExecutor().execute(new Runnable()
		{
			@Override
			public void run()
			{
				try {
					HttpURLConnection connection = (HttpURLConnection) ServerUrls.url("http", "widgets.service.example",
					                                                                     "/dw/" + design.getName()).openConnection();
					connection.connect();
					connection.getResponseCode();
					connection.disconnect();
				}
				catch(Exception ignore) {
				}
			}
		});
	}
}
