// Stand-in for the platform's matrix.db.User: a user or organization, by name.
package matrix.db;

public class User {

	private final String name;

	User(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}
}
