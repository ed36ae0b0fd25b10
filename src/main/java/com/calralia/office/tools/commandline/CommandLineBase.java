package com.calralia.office.tools.commandline;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.DefaultParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.Options;

/**
 * Base of the command lines of the office programs, on commons-cli. Every command line knows
 * -h/--help; a help request is parsed without the required options and without verifyInt().
 */
public abstract class CommandLineBase {

	public static final String OPT_SHORT_HELP = "h";
	public static final String OPT_LONG_HELP  = "help";

	protected CommandLineBase(String sAppName) throws Exception {
		m_sAppName = sAppName;
		addOption(OPT_SHORT_HELP, OPT_LONG_HELP, false, false, "print this help.");
	}

	protected void addOption(String sShort, String sLong, boolean bHasArg, boolean bRequired, String sDescription) {
		m_aOptions.addOption(Option.builder(sShort).longOpt(sLong).hasArg(bHasArg).required(bRequired).desc(sDescription).build());
		m_aHelpOptions.addOption(Option.builder(sShort).longOpt(sLong).hasArg(bHasArg).desc(sDescription).build());
	}

	public void parse(String[] lArgs) throws Exception {
		m_aCmdLine = new DefaultParser().parse(m_aHelpOptions, lArgs);
		if (m_aCmdLine.hasOption(OPT_SHORT_HELP))
			return;
		m_aCmdLine = new DefaultParser().parse(m_aOptions, lArgs);
		verifyInt();
	}

	public boolean needsHelp() {
		return m_aCmdLine.hasOption(OPT_SHORT_HELP);
	}

	public void printHelp() {
		new HelpFormatter().printHelp(m_sAppName, m_aOptions, true);
	}

	/**
	 * Checks the values after a successful parse; throws if one is not valid.
	 */
	protected void verifyInt() throws Exception {
	}

	public String getOptionValue(String sShort) {
		return m_aCmdLine.getOptionValue(sShort);
	}

	public boolean hasOption(String sShort) {
		return m_aCmdLine.hasOption(sShort);
	}

	private final String m_sAppName;

	private final Options m_aOptions = new Options();

	private final Options m_aHelpOptions = new Options();

	private CommandLine m_aCmdLine = null;
}
