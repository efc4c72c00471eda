/*
 * dispose calls onDisposed(true) the first time and onDisposed(false) after that, including from
 * finalize. The finally block marks the object disposed even if the hook throws.
 */
package ZenveRa;

public class DisposableBase extends OwnedObject
{
	protected DisposableBase(final Object owner) { super(owner); }

	@Override
	public void finalize() throws Throwable
	{
		dispose();
		super.finalize();
	}

	public void dispose()
	{
		try
		{
			onDisposed(!disposed);
		}
		finally
		{
			disposed = true;
		}
	}

	public void onDisposed(boolean disposing) { }
}
