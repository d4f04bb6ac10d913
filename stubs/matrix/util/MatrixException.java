// Stand-in for the platform's matrix.util.MatrixException: an error of the database.
package matrix.util;

public class MatrixException extends Exception {

	public MatrixException(String message) {
		super(message);
	}
}
