// Stand-in for the platform's matrix.db.Context: a session on a database that is one JSON file,
// {"objects": {PHYSICALID: {...}}, "mappings": [...]}. Changes stay in memory until commit() writes
// the file, and abort() drops every change since start().
package matrix.db;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import matrix.util.MatrixException;

import org.json.JSONObject;

public class Context {

	/** The database that a context shares with its frame contexts. */
	private static class Database {
		String file;
		JSONObject data;
	}

	private final Database db;

	/** The database as it was at start(), or null when no transaction is open. */
	private JSONObject saved = null;

	public Context(String databaseFile) throws IOException {
		db = new Database();
		db.file = databaseFile;
		db.data = new JSONObject(new String(Files.readAllBytes(Paths.get(databaseFile)), StandardCharsets.UTF_8));
	}

	private Context(Database db) {
		this.db = db;
	}

	public Context getFrameContext(String name) {
		return new Context(db);
	}

	public void start(boolean update) {
		saved = new JSONObject(db.data.toString());
	}

	public boolean isTransactionActive() {
		return saved != null;
	}

	public void commit() throws MatrixException {
		try {
			Files.write(Paths.get(db.file), db.data.toString(1).getBytes(StandardCharsets.UTF_8));
		} catch (IOException e) {
			throw new MatrixException("Could not write the database: " + e);
		}
		saved = null;
	}

	public void abort() {
		if (saved != null) {
			db.data = saved;
			saved = null;
		}
	}

	public void close() {
	}

	public void shutdown() {
	}

	/** The database's content, for the other classes of the stand-in. */
	public JSONObject getDatabase() {
		return db.data;
	}
}
