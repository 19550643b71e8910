// Stand-in for the scheduling server's process start: reads one request as JSON from the file
// named by the first argument, executes it and prints the answer as JSON on standard output.
package de.softquadrat.datasqill.modules;

import com.google.gson.Gson;

import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Path;

public class datasqillProgramStart {

	public static void init(String[] args, datasqillProgram program) {
		Gson gson = new Gson();
		try (Reader in = Files.newBufferedReader(Path.of(args[0]))) {
			datasqillTransformationRequest request = gson.fromJson(in, datasqillTransformationRequest.class);
			System.out.println(gson.toJson(program.execute(request)));
		} catch (Exception ex) {
			ex.printStackTrace();
			System.exit(1);
		}
	}
}
