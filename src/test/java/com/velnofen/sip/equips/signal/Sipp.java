package com.velnofen.sip.equips.signal;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * A SIPp phone on 127.0.0.1 that plays one scenario of src/test/resources/sipp; its screen goes to
 * target/sipp-SCENARIO.log and its errors to target/sipp-SCENARIO.err.
 */
class Sipp {
	static final int ENGINE_PORT = 5090;

	static final String ENGINE = "127.0.0.1:" + ENGINE_PORT;

	private final Process process;

	/** A phone that waits for requests; the engine is its remote host. */
	Sipp(String scenario, int port, String... args) throws Exception {
		String name = scenario.replace(".xml", "");
		List command = new ArrayList(Arrays.asList(new String[] {"sipp", "-sf", "src/test/resources/sipp/" + scenario,
			"-i", "127.0.0.1", "-p", String.valueOf(port), "-m", "1", "-nostdin", "-timeout", "40s", "-timeout_error",
			"-trace_err", "-error_file", "target/sipp-" + name + ".err"}));
		command.addAll(Arrays.asList(args));
		command.add(ENGINE);
		new File("target/sipp-" + name + ".err").delete();
		process = new ProcessBuilder(command).redirectErrorStream(true)
			.redirectOutput(new File("target/sipp-" + name + ".log")).start();
		Thread.sleep(300);
	}

	/** A phone that sends its first request to the engine as user. */
	static Sipp calling(String user, String scenario, int port, String... args) throws Exception {
		List all = new ArrayList(Arrays.asList(args));
		all.addAll(Arrays.asList(new String[] {"-s", user}));
		return new Sipp(scenario, port, (String[]) all.toArray(new String[0]));
	}

	/** @return SIPp's exit code: 0 when the scenario ran through */
	int waitFor() throws InterruptedException {
		if (!process.waitFor(60, TimeUnit.SECONDS))
			process.destroy();
		return process.waitFor();
	}
}
