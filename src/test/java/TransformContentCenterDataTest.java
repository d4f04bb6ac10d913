/*
 * Checks the content-center transform program end to end against a JSON file database: each test
 * copies the sample database into a temporary folder, runs the program with command-line style
 * arguments through run, then rereads the file from disk. Because the file is written only when
 * the program commits, reading it shows only committed changes, and assertUnchanged compares it
 * with the sample to prove that a refused or failed run left nothing behind. The ids helper builds
 * the input file of physical ids that -input names.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;

import matrix.db.Context;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Runs the JPO as the platform's "execute program" does, on a copy of stubs/vplm.json, then reads the database file. */
public class TransformContentCenterDataTest {

	/**
	 * The rule gives each test a fresh folder, so the database and id files of one test never
	 * reach another.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private File db;

	private Context context;

	/**
	 * Read when each test instance is built, before any run, so it serves as the untouched
	 * baseline for before-and-after comparisons.
	 */
	private final JSONObject sample = read("stubs/vplm.json");

	@Before
	public void copyDatabase() throws Exception {
		// newFile creates an empty file, so the copy needs REPLACE_EXISTING or it would fail
		// because the target already exists.
		db = tmp.newFile("db.json");
		Files.copy(Paths.get("stubs/vplm.json"), db.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
		context = new Context(db.getPath());
	}

	private int run(String... args) throws Throwable {
		// The same context and arguments go to the constructor and to mxMain, as in the
		// command-line launcher.
		return new emxXCADTransformContentCenterData_mxJPO(context, args).mxMain(context, args);
	}

	/**
	 * Writes one id per line, so ids("R1", "") yields a file with an empty line.
	 */
	private String ids(String... ids) throws Exception {
		File file = tmp.newFile();
		Files.write(file.toPath(), Arrays.asList(ids));
		return file.getPath();
	}

	private static JSONObject read(String file) {
		try {
			return new JSONObject(new String(Files.readAllBytes(Paths.get(file)), StandardCharsets.UTF_8));
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Reads the file anew on every call, not the context's memory, so only committed changes are
	 * seen.
	 */
	private JSONObject object(String pid) {
		return read(db.getPath()).getJSONObject("objects").getJSONObject(pid);
	}

	private JSONArray mappings() {
		return read(db.getPath()).getJSONArray("mappings");
	}

	/** The part is RELEASED, in the project given, with its owner and organization kept, RepoPrivilege "1" on its reference, 3DShape and VPMRepInstance. */
	private void assertTransformed(String ref, String shape, String instance, String project) {
		JSONObject before = sample.getJSONObject("objects").getJSONObject(ref);
		assertEquals("RELEASED", object(ref).getString("current"));
		assertEquals(project, object(ref).getString("project"));
		assertEquals(before.getString("owner"), object(ref).getString("owner"));
		assertEquals(before.getString("organization"), object(ref).getString("organization"));
		for (String pid : new String[] { ref, shape, instance }) {
			// optString gives "" for a missing attribute, so the failure message names the pid
			// that lacks "1".
			assertEquals(pid, "1", object(pid).getJSONObject("attributes").optString("RepoPrivilege"));
		}
	}

	/** The TOOLBOX mapping element of each part, in the order given, by its name. */
	private void assertMapped(String... pidsAndNames) {
		JSONArray mappings = mappings();
		// The count must match exactly, so a part listed twice in the input but mapped twice would
		// fail here.
		assertEquals(pidsAndNames.length / 2, mappings.length());
		for (int i = 0; i < pidsAndNames.length; i += 2) {
			boolean found = false;
			for (int m = 0; m < mappings.length(); m++) {
				JSONObject mapping = mappings.getJSONObject(m);
				// Only the first id and first name of each element are compared.
				found |= mapping.getString("context").equals("TOOLBOX") && mapping.getJSONArray("ids").getString(0).equals(pidsAndNames[i])
						&& mapping.getJSONArray("names").getString(0).equals(pidsAndNames[i + 1]);
			}
			assertTrue(pidsAndNames[i], found);
		}
	}

	private void assertUnchanged() {
		// similar compares content regardless of key order, since the commit rewrites the file
		// with its own formatting.
		assertTrue(sample.similar(read(db.getPath())));
	}

	@Test
	public void transformReleasesMovesAndMapsTheListedParts() throws Throwable {
		assertEquals(0, run("-input", ids("R1", "R2")));
		assertTransformed("R1", "S1", "I1", "Common Space");
		assertTransformed("R2", "S2", "I2", "Common Space");
		assertMapped("R1", "Bolt M6x20", "R2", "Nut M6");
	}

	@Test
	public void keepCollabSpaceLeavesTheProject() throws Throwable {
		assertEquals(0, run("-input", ids("R1", "R2"), "-keepcollabspace"));
		assertTransformed("R1", "S1", "I1", "Standard");
		assertTransformed("R2", "S2", "I2", "Standard");
		assertMapped("R1", "Bolt M6x20", "R2", "Nut M6");
	}

	@Test
	public void uniqueIdAttributeNamesTheMapping() throws Throwable {
		assertEquals(0, run("-input", ids("R1"), "-uniqueidattribute", "attribute[Title]"));
		assertMapped("R1", "CC-BOLT-M6x20");
	}

	@Test
	public void verboseSaysSoAndTransforms() throws Throwable {
		PrintStream out = System.out;
		ByteArrayOutputStream trace = new ByteArrayOutputStream();
		System.setOut(new PrintStream(trace, true));
		try {
			assertEquals(0, run("-input", ids("R1"), "-verbose"));
		} finally {
			// Restored in finally so a failing run does not leave later output captured.
			System.setOut(out);
		}
		assertTrue(trace.toString().contains("-> verbose mode is enabled !"));
		assertTransformed("R1", "S1", "I1", "Common Space");
	}

	@Test
	public void idsNotFoundAreSkippedAndTheRestTransformed() throws Throwable {
		// Input mixes an empty line, an unknown id, R4 (left as it was), and R1 twice; the exact
		// mapping count checks that R1 is mapped once.
		assertEquals(0, run("-input", ids("R1", "", "NOSUCHID", "R4", "R2", "R1")));
		assertTransformed("R1", "S1", "I1", "Common Space");
		assertTransformed("R2", "S2", "I2", "Common Space");
		assertMapped("R1", "Bolt M6x20", "R2", "Nut M6");
		assertTrue(sample.getJSONObject("objects").getJSONObject("R4").similar(object("R4")));
	}

	@Test
	public void aPartWithoutRepInstanceIsTransformed() throws Throwable {
		// The id is removed from the file and a new context opened, because a context keeps the
		// data it read when it was built.
		JSONObject data = read(db.getPath());
		data.getJSONObject("objects").remove("I1");
		Files.write(db.toPath(), data.toString().getBytes(StandardCharsets.UTF_8));
		context = new Context(db.getPath());
		assertEquals(0, run("-input", ids("R1")));
		assertEquals("RELEASED", object("R1").getString("current"));
		assertEquals("1", object("R1").getJSONObject("attributes").optString("RepoPrivilege"));
	}

	@Test
	public void nothingFoundChangesNothing() throws Throwable {
		assertEquals(0, run("-input", ids("NOSUCHID", "R4")));
		assertUnchanged();
	}

	@Test
	public void refusalsReturnOneAndChangeNothing() throws Throwable {
		String input = ids("R1", "R2");
		// In order: an unknown option, -input with no value, -uniqueidattribute with no value, no
		// -input at all, and an input file that does not exist.
		String[][] refused = { { "-input", input, "-bogus" }, { "-input" }, { "-input", input, "-uniqueidattribute" }, { "-verbose" },
				{ "-input", new File(tmp.getRoot(), "missing.txt").getPath() } };
		for (String[] args : refused) {
			assertEquals(Arrays.toString(args), 1, run(args));
			assertUnchanged();
		}
		// With a transaction already open, the run must return 1; abort then drops anything held
		// in memory before the file is checked.
		context.start(true);
		assertEquals(1, run("-input", input));
		context.abort();
		assertUnchanged();
	}

	@Test
	public void aFailingStepUndoesEveryStep() throws Throwable {
		// R2 alone succeeds in other tests, so an unchanged file here shows that R3's failure also
		// undid the changes made for R2.
		assertEquals(1, run("-input", ids("R2", "R3")));
		assertUnchanged();
	}
}
