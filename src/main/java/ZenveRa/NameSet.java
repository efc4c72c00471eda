package ZenveRa;

import java.util.Vector;

/**
 * The individual components of a name and its aliases.
 *
 */
public class NameSet {

	protected String name;
	protected String domain;
	protected Vector aliases;

	/**
	 * Create an empty name set.
	 */

	public NameSet() {
		// Name and domain start as empty strings, not null.
		this("", "");
	}

	/**
	 * Create a name set from a name and domain string.
	 *
	 * @param name Name part of email, for example user@example.com would contain "user".
	 * @param domain Domain part of email, for example user@example.com would contain
	 * "example.com".
	 */
	public NameSet(String name, String domain) {
		this.name = name;
		this.domain = domain;
	}

	/**
	 * @return The part of the name before the '@'.
	 */
	public String getName() {
		return name;
	}

	/**
	 * @return The part of the address after the '@'.
	 */
	public String getDomain() {
		return domain;
	}

	/**
	 * Add a host name alias.
	 * @param address The alternative domain name of the host.
	 */

	public void addAlias(String address) {
		// The alias list is created on first add; duplicates and null are kept.
		if (aliases == null) {
			aliases = new Vector();
		}

		aliases.add(address);

	}

	/**
	 * @param address The host name of the server.
	 * @return True if an alias of the given name is contained in the list,
	 * ignoring case.
	 */

	public boolean containsAlias(String address) {
		// A null address or no aliases gives false; null entries are skipped.
		if (aliases == null || address == null)
			return false;

		for (int i = 0; i < aliases.size(); i++) {
			String alias = (String) aliases.get(i);

			if (alias == null) {
				continue;
			}

			if (address.equalsIgnoreCase(alias))
				return true;
		}

		return false;
	}

	/**
	 * Create a copy with the same name and domain. Aliases are not copied.
	 */

	@Override
	public Object clone() {

		// The copy has no aliases and is always a NameSet, even for subclasses, since super.clone
		// is not used.
		NameSet nameSet = new NameSet(name, domain);
		return nameSet;
	}

}
