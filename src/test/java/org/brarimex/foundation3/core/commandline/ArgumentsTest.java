/*
 * Checks the getopt-style Arguments parser. parseArgumentTokens takes the tokens and the letters
 * of the options that take a value. Each getArguments call then returns one option letter, or -1
 * at the end, and getStringParameter gives that option's value.
 */
package org.brarimex.foundation3.core.commandline;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

class ArgumentsTest {

	@Test
	void readsOptionsValuesAndLeavesFiles() {
		Arguments getopt = new Arguments();
		// -sv holds two flags, -tde-DE glues the value to its letter, e takes the next token as
		// its value, and a lone - is kept as a file.
		getopt.parseArgumentTokens(new String[] { "-e", "UTF-8", "a.tmx", "-sv", "-tde-DE", "-", "b.tmx", "-x" },
				new char[] { 'e', 't' });
		StringBuilder seen = new StringBuilder();
		int c;
		while ((c = getopt.getArguments()) != -1) {
			seen.append((char) c).append('=').append(getopt.getStringParameter()).append(' ');
		}
		// 'x' is unknown to the caller: it is returned like the others, for the caller's default branch.
		assertEquals("e=UTF-8 s=null v=null t=de-DE x=null ", seen.toString());
		// After -1 no value is left.
		assertNull(getopt.getStringParameter());
		assertEquals(Arrays.asList("a.tmx", "-", "b.tmx"), getopt.getAllFiles());
	}

	@Test
	void valueOptionAtTheEndHasNoValue() {
		Arguments getopt = new Arguments();
		getopt.parseArgumentTokens(new String[] { "f.txlf", "-h" }, new char[] { 'h' });
		assertEquals('h', getopt.getArguments());
		// h takes a value but is the last token, so it gets null rather than an error.
		assertNull(getopt.getStringParameter());
		assertEquals(-1, getopt.getArguments());
		assertEquals(Arrays.asList("f.txlf"), getopt.getAllFiles());
	}
}
