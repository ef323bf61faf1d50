package com.velnofen.sip.equips.signal;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * A SIPp phone on 127.0.0.1 that plays one scenario of src/test/resources/sipp with the engine as
 * its remote host; its screen, errors and messages go to target/sipp-SCENARIO-PORT.log, .err, .msg.
 */
public class Sipp {
	public static final int ENGINE_PORT = 5090;

	static final String ENGINE = "127.0.0.1:" + ENGINE_PORT;

	private final Process process;

	private final String name;

	/** A phone that plays its scenario once, or as many calls as "-m" says. */
	public Sipp(String scenario, int port, String... args) throws Exception {
		name = "target/sipp-" + scenario.replace(".xml", "") + "-" + port;
		List command = new ArrayList(Arrays.asList(new String[] {"sipp", "-sf", "src/test/resources/sipp/" + scenario,
			"-i", "127.0.0.1", "-p", String.valueOf(port), "-m", "1", "-nostdin", "-timeout", "40s", "-timeout_error",
			"-trace_err", "-error_file", name + ".err", "-trace_msg", "-message_file", name + ".msg"}));
		command.addAll(Arrays.asList(args));
		command.add(ENGINE);
		new File(name + ".err").delete();
		new File(name + ".msg").delete();
		process = new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(new File(name + ".log")).start();
		Thread.sleep(300);
	}

	/** A phone that sends its first request to the engine as user. */
	static Sipp calling(String user, String scenario, int port, String... args) throws Exception {
		List all = new ArrayList(Arrays.asList(args));
		all.addAll(Arrays.asList(new String[] {"-s", user}));
		return new Sipp(scenario, port, (String[]) all.toArray(new String[0]));
	}

	/** @return SIPp's exit code: 0 when every call ran through */
	public int waitFor() throws InterruptedException {
		if (!process.waitFor(60, TimeUnit.SECONDS))
			process.destroy();
		return process.waitFor();
	}

	/** @return the messages the phone sent and received */
	String trace() throws Exception {
		return new String(Files.readAllBytes(new File(name + ".msg").toPath()), "ISO-8859-1");
	}
}
