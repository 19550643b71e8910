/*
 * Drives DsModCheck the way the scheduling server would, and checks the answers. Each test builds
 * a request from JSON text, runs it through the module, and reads the answer back as a Gson tree
 * to check error codes, messages and dependencies. The run helper fixes the command to Run and
 * supplies the shared source and template variable, so most tests only vary the SQL and the
 * attributes. The assertions expect the configured database to hold orders and customers tables,
 * with three rows in orders.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import de.softquadrat.datasqill.modules.datasqillTransformationRequest;
import org.junit.jupiter.api.Test;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Set;
import java.util.stream.Collectors;

/** Runs DsModCheck on H2 in memory, with the example's connection settings (see pom.xml). */
class DsModCheckTest {
	private static final Gson GSON = new Gson();
	/**
	 * A single source on server 1, from which the module takes the source database when no
	 * attribute names one.
	 */
	private static final String SOURCE = "{'sqtsObjectTypeId': 1, 'objectOwner': 'PUBLIC', 'serverId': 1}";
	/**
	 * A variable named Template; requests sent without it fail with -1000, as the last test shows.
	 */
	private static final String TEMPLATE = "{'variableName': 'Template', 'variableValue': '<@attribute?interpret/>'}";

	/** Executes a request as the server hands it to the module and gives the answer as JSON. */
	private static JsonObject execute(String command, String sql, String attributes, String sources, String variables) throws Exception {
		// The arguments are pasted in unescaped, so they must not contain double quotes; they use
		// single quotes, which Gson's lenient parsing accepts. For example, "'Expected Result':
		// '3'" becomes "attributes": {'Expected Result': '3'}.
		datasqillTransformationRequest request = GSON.fromJson("""
				{"requestId": 1, "command": "%s", "action": {"actionName": "test", "action": "%s",
				 "attributes": {%s}, "sources": [%s]}, "variables": [%s]}"""
				.formatted(command, sql, attributes, sources, variables), datasqillTransformationRequest.class);
		// Gson serializes the answer's private fields by name and leaves out null ones, so an
		// answer whose dependencies were never set has no dependencies key at all.
		return GSON.toJsonTree(new DsModCheck().execute(request)).getAsJsonObject();
	}

	private static JsonObject run(String sql, String attributes) throws Exception {
		return execute("Run", sql, attributes, SOURCE, TEMPLATE);
	}

	private static long errorCode(JsonObject answer) {
		// An answer whose error code is null has no such key, and this then fails with an
		// exception instead of returning a value.
		return answer.get("errorCode").getAsLong();
	}

	@Test
	void startPrintsReportAndAnswer() {
		PrintStream stdout = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		// Standard output is captured and is always restored in finally, even when main throws.
		System.setOut(new PrintStream(printed, true));
		try {
			DsModCheck.main(new String[] {"example/request.json"});
		} finally {
			System.setOut(stdout);
		}
		// Gson's compact output has no space after the colon, so the literal "\"errorCode\":0,"
		// matches a successful answer.
		assertTrue(printed.toString().contains("Received 3 expected 3"), printed.toString());
		assertTrue(printed.toString().contains("\"errorCode\":0,"), printed.toString());
	}

	@Test
	void runComparesFirstColumnOfOneRowOrTheRowCount() throws Exception {
		// The query returns one row, so its first column (customer id 2) is compared; the next
		// query returns three rows, so the row count 3 is compared instead.
		assertEquals(0, errorCode(run("select customer_id, id from orders where id = 3", "'Expected Result': '2', 'Die if no match': 'Y'")));
		assertEquals(0, errorCode(run("select id from orders", "'Expected Result': '3', 'Die if no match': 'Y'")));

		// Two polls with no wait between them both count 3 rows against an expected 1, so the
		// check gives up with -100500.
		JsonObject answer = run("select id from orders", "'Expected Result': '1', 'Poll Times': '2', 'Polling Interval': '0', 'Die if no match': 'Y'");
		assertEquals(-100500, errorCode(answer));
		assertEquals("Result not matched after 2 attempts", answer.get("errorMessage").getAsString());

		answer = run("select * from missing", "");
		assertEquals(-104, errorCode(answer));
		// On a failed statement the resulting statement text names the module method where the
		// failure happened.
		assertTrue(answer.get("resultingStatement").getAsString().contains("DsModCheck.runCheck"));
	}

	@Test
	void validateRecordsTheTablesOfAValidStatementOnly() throws Exception {
		JsonObject answer = execute("Validate", "select c.name from orders o join customers c on c.id = o.customer_id", "", SOURCE, TEMPLATE);
		assertEquals(0, errorCode(answer));
		// Comparing sets ignores the order and any duplicates in the recorded dependencies.
		assertEquals(Set.of("orders", "customers"), answer.getAsJsonArray("dependencies").asList().stream()
				.map(table -> table.getAsJsonObject().get("objectName").getAsString()).collect(Collectors.toSet()));

		answer = execute("Validate", "select * from missing", "", SOURCE, TEMPLATE);
		assertTrue(errorCode(answer) < 0);
		// H2 uppercases unquoted identifiers, so the database's message names MISSING.
		assertTrue(answer.get("errorMessage").getAsString().contains("MISSING"));
		assertFalse(answer.has("dependencies"));
	}

	@Test
	void sourceDatabaseComesFromOneServerIdOrTheAttribute() throws Exception {
		String otherServer = "{'sqtsObjectTypeId': 1, 'serverId': 2}";
		// Two sources on different servers give -102, and no source without a Source Database ID
		// attribute gives -103; the attribute alone is enough even with no sources.
		assertEquals(-102, errorCode(execute("Run", "select 0", "", SOURCE + "," + otherServer, TEMPLATE)));
		assertEquals(-103, errorCode(execute("Run", "select 0", "", "", TEMPLATE)));
		assertEquals(0, errorCode(execute("Run", "select id from orders", "'Source Database ID': '1', 'Expected Result': '3', 'Die if no match': 'Y'", "", TEMPLATE)));
	}

	@Test
	void templateExpandsSchemaInQueryAndExpectedResult() throws Exception {
		// This passes only if ${schema} expands to the same existing schema name in both the query
		// and the expected result.
		assertEquals(0, errorCode(run("select schema_name from information_schema.schemata where schema_name = '${schema}'",
				"'Expected Result': '${schema}', 'Die if no match': 'Y'")));

		JsonObject answer = execute("Run", "select 0", "", SOURCE, "");
		assertEquals(-1000, errorCode(answer));
		assertEquals("No valid template defined", answer.get("errorMessage").getAsString());
	}
}
