/*
 * Holds a player's name and password; the empty constructor leaves both null.
 */
package unnamed;

public final class Profile {

	public Profile() {
	}
	
	public Profile(String name, String password) {
		this.name = name;
		this.password = password;
	}
	
	public String name;
	
	public String password;
}
