package unnamed;

/**
 * Login and password pair, sent in this order by performLogin.
 */
public final class Account {

	public Account() {
	}
	
	public Account(String login, String password) {
		this.login = login;
		this.password = password;
	}
	
	public String login;
	
	public String password;
}
