package app.io;

import java.io.Closeable;

/**
 * Closes a closeable; when a throwable is already pending, a failure while closing is added to it as suppressed.
 */
public abstract class Closeables
{
	public static final void closeSafely (final Closeable closeable, final Throwable thrown)
	{
		try
		{
			if (closeable != null)
			{
				// With nothing pending, a close failure propagates as is; otherwise it is attached
				// to the pending throwable, which stays the primary error.
				if (thrown == null) {closeable.close ();}
				else
				{
					try
					{
						closeable.close ();
					}
					catch (final Throwable throwable)
					{
						thrown.addSuppressed (throwable);
					}
				}
			}
		}
		catch (final Throwable throwable)
		{
			// Rethrows checked exceptions from close unchanged, without wrapping or declaring
			// them.
			throw sneakyThrow (throwable);
		}
	}

	/**
	 * Rethrows the given throwable unchanged without declaring it.
	 */
	private static <T extends Throwable> RuntimeException sneakyThrow (final Throwable thrown) throws T
	{
		throw (T) thrown;
	}
}
