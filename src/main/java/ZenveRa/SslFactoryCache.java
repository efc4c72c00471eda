package ZenveRa;

import javax.net.ssl.SSLSocketFactory;

// This implements a simple caching mechanism of SSL connection options.
class SslFactoryCache{
	/**
	 * Holds one factory at a time. store replaces it along with the settings it was made for.
	 */
	private SSLSocketFactory factory = null;
	private SslOptions owner = null;
	private boolean secure = false;

/**
Returns the cached SSL socket factory

@return A cached socket factory for use
*/
	public SSLSocketFactory getFactory(){
		return factory;

	}

/**
Returns true whenever this SSL cache factory instance matches that of the calling parameters

@param secure a boolean value indicating whether the connection is to be secure or not
@param owner a connection object for matching connection settings
@return A boolean flag indicating whether this cache item is consistent with the settings provided
*/
	public boolean matches(boolean secure, SslOptions owner){

		// owner is compared by reference, so a distinct SslOptions with equal settings does not
		// match. Nothing matches until store has been given a non-null factory.
		return factory != null
				&& this.secure == secure
				&& this.owner == owner;
	}

/**
Store a factory instance based on the current connection settings

@param factory the socket factory to cache
@param secure a boolean value indicating whether the connection is to be secure or not
@param owner a connection object for matching connection settings
*/
	public void store(SSLSocketFactory factory, boolean secure, SslOptions owner)
	throws CloneNotSupportedException {

		this.factory = factory;

		this.secure = secure;

		this.owner = owner;

	}

}
